/*
 * Builds either a named attribute group or a reference to one from an xs:attributeGroup element,
 * deciding by isTopLevel. prepareAttributes creates the AttributeGroupDecl under its name for a
 * definition, or records refNameCode for a reference. validate then walks the children. For a
 * definition, each child other than annotation is passed to addAttributeChild together with
 * whether an anyAttribute came earlier, and that call is what fills the group. A reference may
 * only contain an annotation.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:attributeGroup in a schema document: a named attribute
 * group (a child of xs:schema or xs:redefine), or a reference to one
 */

public class XSDAttributeGroup extends SchemaElement {

    /**
     * The named attribute group; null for a reference
     */
    private AttributeGroupDecl attributeGroup;

    /**
     * The name code of the referenced group; -1 for a definition
     */
    private int refNameCode = -1;

    /**
     * Nothing is set here; both fields keep their defaults until prepareAttributes runs.
     */
    public XSDAttributeGroup() {}

    /**
     * Read the name (of a definition) or ref (of a reference)
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "name", "ref"};
        allowAttributes(atts, allowed);
        processId();
        String name = atts.getValue("", "name");
        String ref = atts.getValue("", "ref");
        // A top-level position alone makes this a definition, whatever attributes it carries.
        if (isTopLevel()) {
            if (ref != null) {
                error("A named attribute group must not have a @ref attribute");
            }
            if (name == null) {
                missingAttribute("name");
                // Without a name no group is created, so getAttributeGroupDecl returns null and
                // validate skips the children without reporting them.
                return;
            }
            attributeGroup = new AttributeGroupDecl((SchemaAwareConfiguration)getConfiguration(), this);
            try {
                attributeGroup.setNameCode(getNameCode(name, 1));
            } catch (SchemaException err) {
                error(err.getMessage());
                // The group is dropped so that validate does not add children to a group with a
                // bad name.
                attributeGroup = null;
            }
        } else {
            if (name != null) {
                error("An attribute group reference must not have a @name attribute");
            }
            if (ref == null) {
                missingAttribute("ref");
                return;
            }
            try {
                // On failure refNameCode stays -1, so getReferenceNameCode reports that there is
                // no valid reference.
                refNameCode = getNameCode(ref, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
    }

    /**
     * Check the content and add the attributes of a definition to the group. A definition has
     * (annotation?, (attribute | attributeGroup)*, anyAttribute?); a reference only annotation?.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // first is cleared after every child, so an annotation in any later position is reported.
        boolean first = true;
        boolean wildcardSeen = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            if (child.getFingerprint() == StandardNames.XS_ANNOTATION) {
                if (!first) {
                    mustBeFirstElement("annotation");
                }
            } else if (isTopLevel()) {
                // after an error in the name, the children are not checked
                if (attributeGroup != null && !addAttributeChild(child, attributeGroup, wildcardSeen)) {
                    illegalElement(child);
                }
                // Updated after the call, so the anyAttribute itself is checked with false, and
                // every child after it is checked with true.
                wildcardSeen |= (child instanceof XSDAnyAttribute);
            } else {
                // Any non-annotation child of a reference is illegal.
                illegalElement(child);
            }
            first = false;
        }
    }

    /**
     * Get the attribute group defined here
     * @return the named attribute group, or null for a reference or after an error
     */

    public AttributeGroupDecl getAttributeGroupDecl() {
        return attributeGroup;
    }

    /**
     * Get the name code of the referenced attribute group
     * @return the name code, or -1 if this is not a (valid) reference
     */

    public int getReferenceNameCode() {
        return refNameCode;
    }
}
