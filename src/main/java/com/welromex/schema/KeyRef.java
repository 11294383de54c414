/*
 * Represents a keyref constraint that refers by name to a key or unique constraint. setReferredKey
 * builds a reference in the identity-constraint symbol space. fixup resolves that reference and
 * reports a failure at most once. checkConstraint adds three requirements to the base checks: the
 * target must be resolved, must not itself be a keyref, and must have the same number of fields.
 * serializeDetails writes the target's id as the refer attribute.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * An xs:keyref constraint, which refers to a key or unique constraint
 */

public class KeyRef extends IdentityConstraint {

    /**
     * Stays null until setReferredKey is called; while it is null, fixup returns false and
     * checkConstraint reports an undeclared key.
     */
    private ComponentReference refer;
    /**
     * Set after a failed resolution, so later fixups return false without resolving again.
     */
    private boolean unresolved;

    public KeyRef(SchemaAwareConfiguration config, SourceLocator locator) {
        super(config, locator, KEYREF);
    }

    /**
     * Set the name of the referenced key or unique constraint
     */

    public void setReferredKey(int nameCode) {
        refer = new ComponentReference(SymbolSpace.IDENTITY_CONSTRAINT, nameCode, getConfiguration());
        // The keyref itself is the reference's locator, so resolution errors point at this
        // constraint.
        refer.setLocator(this);
    }

    /**
     * Get the referenced key or unique constraint
     */

    public IdentityConstraint getTargetKey() {
        return (refer == null ? null : (IdentityConstraint)refer.getTarget());
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (refer == null || unresolved) {
            return false;
        }
        if (refer.isResolved()) {
            return true;
        }
        // an unresolved reference is reported once (the element declaration and the schema both fix up the keyref)
        unresolved = PreparedSchema.validateReference(refer, compiler) == null;
        return !unresolved;
    }

    protected boolean checkConstraint(SchemaCompiler compiler) throws SchemaException {
        // The base checks for the selector and fields run first; if they fail, no reference error
        // is added.
        if (!super.checkConstraint(compiler)) {
            return false;
        }
        if (refer == null || !refer.isResolved()) {
            compiler.error("The keyref " + getDisplayName() + " refers to an undeclared key", this);
            return false;
        }
        IdentityConstraint key = getTargetKey();
        if (key instanceof KeyRef) {
            compiler.error("The keyref " + getDisplayName() + " must refer to a key or unique constraint", this);
            return false;
        }
        // For example, a keyref with 2 fields pointing at a key with 3 is rejected with the
        // message "has 2 fields, but the key ... has 3".
        if (key.getFields().size() != getFields().size()) {
            compiler.error("The keyref " + getDisplayName() + " has " + getFields().size() +
                    " fields, but the key " + key.getDisplayName() + " has " + key.getFields().size(), this);
            return false;
        }
        return true;
    }

    protected void serializeDetails(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("refer", serializer.getId(getTargetKey(), false));
    }
}
