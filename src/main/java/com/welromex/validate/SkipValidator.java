/*
 * Passes element and attribute events on with only their type annotations changed. Every element
 * gets the validator's current annotation, which starts as xs:untyped, and every attribute gets
 * xs:untypedAtomic, whatever type code arrived.
 */
package com.welromex.validate;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * A validator that does no validation: it strips the type annotations (elements become
 * xs:untyped, attributes xs:untypedAtomic) and passes the events on. Used for validation="strip",
 * for skipped wildcard content, and for content after errors.
 */

public class SkipValidator extends ContentValidator {

    public SkipValidator() {
        setAnnotation(StandardNames.XS_UNTYPED);
    }

    public SchemaType getSchemaType() {
        return null;
    }

    protected ContentValidator getChildValidator() {
        SkipValidator child = new SkipValidator();
        // Copies the parent's annotation rather than keeping the constructor default, so a changed
        // annotation carries down to every descendant.
        child.setAnnotation(getAnnotation());
        return child;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, getAnnotation(), locationId, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        nextReceiver.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, value, locationId, properties);
    }
}
