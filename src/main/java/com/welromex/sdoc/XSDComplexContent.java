/*
 * Reads the @mixed attribute of xs:complexContent onto the enclosing complex type. The content
 * check is inherited unchanged from XSDSimpleContent, and XSDDerivation tells the two apart by
 * class.
 */
package com.welromex.sdoc;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:complexContent in a schema document. Its content is
 * checked as that of xs:simpleContent: (annotation?, (restriction | extension)).
 */

public class XSDComplexContent extends XSDSimpleContent {

    /**
     * Read the attributes: @mixed overrides that of the complex type
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "mixed"};
        allowAttributes(atts, allowed);
        processId();
        String mixed = atts.getValue("", "mixed");
        // Applied only when the parent is an xs:complexType; it replaces whatever mixed setting
        // that type holds when this runs.
        if (mixed != null && getParent() instanceof XSDComplexType) {
            ((XSDComplexType)getParent()).getComplexType().setMixedContent(processBooleanAttribute("mixed", mixed));
        }
    }
}
