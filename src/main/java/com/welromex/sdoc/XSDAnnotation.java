package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:annotation elements in stylesheet or schema
 */

public class XSDAnnotation extends SchemaElement {

    /**
     * Method to handle the attribute list (common processing)
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        // Only id is accepted here. Any other attribute is reported by allowAttributes.
        String[] allowed = new String[]{"id"};
        allowAttributes(atts, allowed);

        processId();
    }

    /**
     * Validate the attributes of this node
     * @param compiler the schema compiler
     * @throws SchemaException if there is a schema validity error in this part of the schema
     */


    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Children are checked in document order. Each one outside the two permitted kinds is
        // passed to illegalElement.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo s = (NodeInfo)iter.next();
            if (s == null) {
                break;
            }
            int fp = s.getFingerprint();
            // only xs:appinfo and xs:documentation children are permitted
            if (fp == StandardNames.XS_APPINFO || fp == StandardNames.XS_DOCUMENTATION) {
                // no action
            } else {
                illegalElement(s);
            }
        }

    }

}
