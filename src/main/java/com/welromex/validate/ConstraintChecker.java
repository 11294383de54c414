/*
 * Starts identity-constraint checking as validated start tags pass through. A content validator
 * hands over an element's declaration just before that element's startElement. That call registers
 * one selector watch for each key, keyref or unique constraint, links keyrefs with the key watches
 * they target, and then passes the event to WatchManager. The class also holds an invalid flag
 * that is set from outside.
 */
package com.welromex.validate;

import com.welromex.extra.WatchManager;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.KeyRef;

import java.util.List;

import net.sf.saxon.trans.XPathException;

/**
 * Checks identity constraints (key, keyref and unique). It sits after the validation stack:
 * for each element whose declaration has identity constraints it adds a watch for each
 * constraint's selector, and the watches collect and check the field values. It is also
 * marked invalid by the ID/IDREF checker.
 */

public class ConstraintChecker extends WatchManager {

    private ElementDecl pendingDeclaration;
    private boolean invalid = false;

    public ConstraintChecker() {
    }

    /**
     * Set the declaration of the element whose startElement comes next
     */

    public void setElementDeclaration(ElementDecl decl) {
        pendingDeclaration = decl;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // The pending declaration is consumed and cleared, so it applies to exactly one start tag;
        // an element without one adds no watches.
        ElementDecl decl = pendingDeclaration;
        pendingDeclaration = null;
        if (decl != null) {
            List constraints = decl.getIdentityConstraints();
            for (int i = 0; i < constraints.size(); i++) {
                addConstraint((IdentityConstraint)constraints.get(i));
            }
        }
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Add a watch for a constraint, and link keyrefs with the keys they refer to
     */

    private void addConstraint(IdentityConstraint ic) {
        SelectorWatch watch;
        if (ic instanceof KeyRef) {
            RefSelectorWatch ref = new RefSelectorWatch(this, (KeyRef)ic);
            IdentityConstraint target = ((KeyRef)ic).getTargetKey();
            // Linking works in both directions, so a keyref and its key are joined whichever watch
            // is added first. Constraints are matched by object identity.
            for (int i = 0; i < watchList.size(); i++) {
                Object w = watchList.get(i);
                if (w instanceof KeySelectorWatch && ((KeySelectorWatch)w).identityConstraint == target) {
                    ((KeySelectorWatch)w).addKeyRef(ref);
                }
            }
            watch = ref;
        } else {
            // Key and unique constraints both use KeySelectorWatch.
            KeySelectorWatch key = new KeySelectorWatch(this, ic);
            for (int i = 0; i < watchList.size(); i++) {
                Object w = watchList.get(i);
                if (w instanceof RefSelectorWatch &&
                        ((KeyRef)((RefSelectorWatch)w).identityConstraint).getTargetKey() == ic) {
                    key.addKeyRef((RefSelectorWatch)w);
                }
            }
            watch = key;
        }
        addWatch(watch);
    }

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isInvalid() {
        return invalid;
    }
}
