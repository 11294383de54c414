package com.welromex.sdoc;

import com.welromex.schema.Notation;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
  * Schema element node representing an xs:notation in a schema document
  */

public class XSDNotation extends AnnotationParent {

    private Notation notation;

    public XSDNotation() {}

    /**
     * Hook to prepare all attributes for this node. Called once only, before validation,
     * for all nodes in a schema document, using a pre-order traversal of the document tree.
     * Copy all the attributes of the node to attribute fields in the node itself.
     * This method also establishes class bindings for the class of the node, and performs
     * any other initialisation required.
     *  @throws net.sf.saxon.type.SchemaException
     *         - but only for fatal errors and for rare non-recoverable
     * errors (e.g. underlying IO problems); normally, recoverable errors are reported
     * via the ErrorHandler.
     */

    public void prepareAttributes() throws SchemaException {
        // Created before any attribute checks, so getNotation returns a Notation once this method
        // has run, even when errors are reported.
        notation = new Notation(getSchema().getConfiguration(), this);
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "name", "public", "system"};
        allowAttributes(atts, allowed);
        processId();
        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
            // After the missing-name error, a synthesized name lets the notation still get a name
            // code and be registered.
            name = "unnamed-notation-" + hashCode();
        }
        if (name != null) {
            int nc;
            try {
                nc = getNameCode(name, 1);
            } catch (SchemaException err) {
                error(err.getMessage());
                // fall back to a fixed built-in name code
                nc = StandardNames.XS_ERROR;
            }
            notation.setNameCode(nc);
        }
        String publicAtt = atts.getValue("", "public");
        if (publicAtt != null) {
            notation.setNotationPublicId(publicAtt);
        }
        String systemAtt = atts.getValue("", "system");
        if (systemAtt != null) {
            notation.setNotationSystemId(systemAtt);
        }

        // Both identifiers are optional, but at least one is required. Having both gives only a
        // warning.
        if (publicAtt == null && systemAtt == null) {
            error("A notation must have either a public identifier or a system identifier");
        }

        if (publicAtt != null && systemAtt != null) {
            warning("For compatibility, a notation should not have both a public identifier and a system identifier");
        }
    }

    public Notation getNotation() {
        return notation;
    }


}

// end of class XSDNotation
