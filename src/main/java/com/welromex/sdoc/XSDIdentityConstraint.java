/*
 * Builds an IdentityConstraint, or a KeyRef for xs:keyref, from an xs:key, xs:keyref or xs:unique
 * element. prepareAttributes always creates the constraint and sets its name and, for a keyref,
 * the referred key. validate checks the child order and gives the constraint the compiled selector
 * and field paths from its XSDSelector children. postValidate then registers the constraint in the
 * schema unless its name is already taken.
 */
package com.welromex.sdoc;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.KeyRef;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:key, xs:keyref or xs:unique in a schema document
 */

public class XSDIdentityConstraint extends SchemaElement {

    private IdentityConstraint constraint;

    public XSDIdentityConstraint() {}

    /**
     * Read the name (and, for xs:keyref, the refer attribute) and create the constraint
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String kind = getLocalPart();
        // Only xs:keyref may carry @refer, and the element's local name also becomes the kind
        // passed to IdentityConstraint.
        boolean keyref = kind.equals(IdentityConstraint.KEYREF);
        String[] allowed = (keyref ? new String[]{"id", "name", "refer"} : new String[]{"id", "name"});
        allowAttributes(atts, allowed);
        processId();
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        constraint = (keyref ? new KeyRef(config, this) : new IdentityConstraint(config, this, kind));
        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
        } else {
            try {
                constraint.setNameCode(getNameCode(name, 1));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
        String refer = atts.getValue("", "refer");
        if (keyref) {
            if (refer == null) {
                missingAttribute("refer");
            } else {
                try {
                    ((KeyRef)constraint).setReferredKey(getNameCode(refer, 0));
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }
        }
    }

    /**
     * Check the content, (annotation?, selector, field+), and give the constraint its paths
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            // Selector and field elements are both XSDSelector instances and are told apart by
            // fingerprint. A path that failed to compile is null and is skipped. Fields are added
            // in document order.
            if (child instanceof XSDSelector && ((XSDSelector)child).getSelection() != null) {
                if (child.getFingerprint() == StandardNames.XS_SELECTOR) {
                    constraint.setSelector(((XSDSelector)child).getSelection());
                } else {
                    constraint.addField(((XSDSelector)child).getSelection());
                }
            }
        }
    }

    /**
     * From state 0 an annotation leads to 1 and a selector to 2, and from state 1 a selector leads
     * to 2. A field then leads to 3, which loops on further fields. For example annotation,
     * selector, field, field passes through 1, 2, 3, 3.
     */
    private static final int[][] stateTerms = {{StandardNames.XS_ANNOTATION, StandardNames.XS_SELECTOR},
            {StandardNames.XS_SELECTOR}, {StandardNames.XS_FIELD}, {StandardNames.XS_FIELD}};
    private static final int[][] stateTargets = {{1, 2}, {2}, {3}, {3}};

    protected boolean isFinalState(int state) {
        // Ending in state 3 means at least one field must follow the selector.
        return state == 3;
    }

    /**
     * Add the constraint to the schema: its name must be unique among the identity constraints
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // A constraint with name code -1 is neither checked for duplicates nor registered.
        if (constraint.getNameCode() == -1) {
            return;
        }
        SingleNamespaceSchema schema = getSchema();
        // The lookup is by fingerprint across the whole schema, so a key and a unique with the
        // same name clash even when declared under different elements.
        if (schema.getIdentityConstraint(constraint.getFingerprint()) != null) {
            duplicate("identity constraint", constraint.getDisplayName());
        } else {
            schema.addIdentityConstraint(constraint);
        }
    }

    /**
     * Get the identity constraint built from this element
     * @return the key, keyref or unique constraint
     */

    public IdentityConstraint getConstraint() {
        return constraint;
    }
}
