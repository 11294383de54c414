/*
 * Builds one Facet from a facet element inside an xs:restriction, using the element's local name
 * as the facet kind and its value attribute as the facet value. prepareAttributes does all the
 * work and getFacet returns the result, which stays null when the value is missing or rejected.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing a facet (xs:enumeration, xs:pattern, xs:length, xs:minLength,
 * xs:maxLength, xs:minInclusive, xs:maxInclusive, xs:minExclusive, xs:maxExclusive,
 * xs:totalDigits, xs:fractionDigits, xs:whiteSpace) within an xs:restriction
 */

public class XSDFacet extends AnnotationParent {

    private Facet facet;

    public XSDFacet() {}

    /**
     * Read the value (and fixed) attributes and create the facet named by the element
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String name = getLocalPart();
        // xs:enumeration and xs:pattern may not carry @fixed, so for them fixed is left out of the
        // allowed attributes.
        boolean fixable = !(name.equals(Facet.ENUMERATION) || name.equals(Facet.PATTERN));
        String[] allowed = (fixable ? new String[]{"fixed", "id", "value"} : new String[]{"id", "value"});
        allowAttributes(atts, allowed);
        processId();
        String value = atts.getValue("", "value");
        if (value == null) {
            missingAttribute("value");
            return;
        }
        try {
            facet = Facet.makeFacet(name, value, (SchemaAwareConfiguration)getConfiguration(), makeNamespaceContext());
        } catch (SchemaException err) {
            error(err.getMessage());
            return;
        }
        // Reached only once the facet exists, so @fixed is never read after a missing or rejected
        // value.
        String fixed = atts.getValue("", "fixed");
        if (fixed != null) {
            facet.setFixed(processBooleanAttribute("fixed", fixed));
        }
    }

    /**
     * Get the facet built from this element
     * @return the facet, or null after an error
     */

    public Facet getFacet() {
        return facet;
    }
}
