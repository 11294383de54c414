/*
 * Lets an element hold any content, except where its declaration gives a fixed or default value.
 * With a fixed value, a child element is reported, and the collected text must equal that value
 * exactly. With a default value and no content, the default is emitted. Text is buffered only when
 * one of these values exists. endElement injects any supplied value through characters, so it
 * flows downstream like document text.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * The AnyTypeValidator is a ContentValidator that allows any content. There's one
 * rather grotty piece of function - if the element has fixed content, then we need
 * to check it, even though we don't do this validation for anything else.
 */

public class AnyTypeValidator extends LaxValidator {
    String fixedValue = null;
    String defaultValue = null;
    boolean foundChildren = false;
    FastStringBuffer buffer;

    public AnyTypeValidator() {
    }

    /**
     * A null declaration leaves both values null, so no checks are made.
     */
    public AnyTypeValidator(ElementDecl elementDecl) {
        if (elementDecl != null) {
            Value fixed = elementDecl.getFixedValue();
            if (fixed != null) {
                // The fixed value is stored as the string form of its atomic value.
                fixedValue = ((AtomicValue)fixed).getStringValue();
            }
            defaultValue = elementDecl.getDefaultValue();
        }
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
    throws XPathException {
        // Once invalid, children are skipped and annotated xs:anyType, with no fixed-value check.
        if (isInvalid()) {
            childValidator = new SkipValidator();
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }
        NamePool pool = getConfiguration().getNamePool();
        if (fixedValue != null) {
            String message = "Element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) +
                    " cannot appear here, because the containing " +
                    getContainingElementName() + " element has fixed content";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "5.2.2.1");
            reportValidationError(ve, true, locationId);
        }
        // Recording a child stops the default value from being supplied at the end.
        foundChildren = true;
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties)
    throws XPathException {
        if (fixedValue != null || defaultValue != null) {
            if (buffer==null) {
                // The buffer is created lazily, sized to the first chunk of text.
                buffer = new FastStringBuffer(chars.length());
            }
            buffer.append(chars);
        }
            super.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        if (fixedValue!=null) {
            // With no text, the fixed value is supplied as content; it also lands in the buffer,
            // because characters appends it there.
            if (buffer==null || buffer.length()==0) {
                characters(fixedValue, 0, 0);
            } else {
                // Exact string comparison, with no whitespace normalisation.
                if (!buffer.toString().equals(fixedValue)) {
                    String message = "The content of " + getContainingElementName()
                            + " differs from the fixed value defined in the schema. " +
                            "Fixed value is " + Err.wrap(fixedValue, Err.VALUE) +
                            ", actual value is " + Err.wrap(buffer, Err.VALUE);
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                    reportValidationError(ve, true, getContainingElementLocationId());
                }
            }
        }
        // If a fixed value was just supplied, the buffer is no longer empty, so the default is not
        // added as well.
        if (defaultValue!=null && !foundChildren && (buffer==null || buffer.length()==0)) {
            characters(defaultValue, 0, 0);
        }
        super.endElement();
    }
}
