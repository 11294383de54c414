/*
 * Validates an element whose complex type allows attributes but no content. The superclass checks
 * attributes against the type's combined attribute group, which the constructor sets. Any child
 * element, and any text that is not whitespace, is reported as an error. Reporting does not stop
 * the stream: events are still forwarded. A child element is passed on as xs:anyType, and an
 * AnyTypeValidator takes over its subtree.
 */
package com.welromex.validate;

import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * Validator for an element whose type requires empty content (attributes are allowed).
 */

public class EmptyContentValidator extends AttributeValidator {

    private UserComplexType type;

    public EmptyContentValidator(UserComplexType type) {
        this.type = type;
        // The element is annotated with the type's fingerprint, so later stages see it as having
        // this type.
        setAnnotation(type.getFingerprint());
        setAttributeGroup(type.getCombinedAttributeGroup());
    }

    public SchemaType getSchemaType() {
        return type;
    }

    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        ValidationException ve = new ValidationException("Element " +
                Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) + " is not allowed in " +
                getContainingElementName() + ", whose type " + type.getDescription() + " requires empty content");
        ve.setConstraintReference(1, "cvc-complex-type", "2.1");
        reportValidationError(ve, true, locationId);
        // The child's own subtree goes to an AnyTypeValidator, which getChildValidator hands back,
        // so the rest of the child's content does not produce more errors from this type.
        childValidator = new AnyTypeValidator();
        // The child is annotated xs:anyType rather than with the incoming typeCode, since this
        // type declares no child elements.
        nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace-only text is allowed. All text, valid or not, is still forwarded below.
        if (!Whitespace.isWhite(chars)) {
            ValidationException ve = new ValidationException("Character content is not allowed in " +
                    getContainingElementName() + ", whose type " + type.getDescription() + " requires empty content");
            ve.setConstraintReference(1, "cvc-complex-type", "2.1");
            reportValidationError(ve, true, locationId);
        }
        nextReceiver.characters(chars, locationId, properties);
    }
}
