package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserAtomicType;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
* Open content validator; used for validating elements where there is a wildcard
 * to consume all the child content.
*/


public class LaxValidator extends ContentValidator
{

    ContentValidator childValidator;

    /**
     * Get the element type that causes this Validator to be used, if it is used inside a
     * complex content wrapper
     * @return null, always
     */

    public SchemaType getSchemaType() {
        return null;
    }

    /**
     * Notify the start of an element
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
                throws XPathException
    {
        // Looks up a global element declaration by fingerprint, taken from the low 20 bits of the
        // name code.
        ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nameCode & NamePool.FP_MASK);
        try {
            childValidator = makeValidator(decl, nameCode, locationId, startTagBuffer, xsiType, Validation.LAX,
                    getPipelineConfiguration(), getUnderlyingReceiver());
        } catch (ValidationException e) {
            String message = e.getMessage();
            // The message is prefixed with the parent's name only when there is a containing
            // element.
            if (getContainingElement()!=-1) {
    	        message = "In content of " + getContainingElementName() + ": " + message;
            }
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(e);
            reportValidationError(ve, true, locationId);
        }

        // nil was set by an xsi:nil attribute on this element, so any child element of a nilled
        // element is an error.
        if (nil) {
            String message = "No child elements are allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }

        // The child's start event carries the annotation chosen by the child validator, not the
        // incoming type code.
        typeCode = childValidator.getAnnotation();
        super.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Get the child validator, that is, the ContentValidator controlling validation of the children
     * @return the child validator
     */

    public ContentValidator getChildValidator() {
        return childValidator;
    }

    /**
     * Attribute. This call checks for an xsi:nil attribute. If present, and if the
     * element is nillable, the nilled property of the element is set to true.
     * If the attribute has a global declaration, its value is validated against it.
     *
     * @param nameCode integer representing the attribute name
     * @param typeCode integer representing the attribute type
     * @param value the attribute value
     * @param locationId integer representing the location of the attribute
     * @param properties bit-significant flags indicating any special information
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
    throws XPathException {
        int fingerprint = (nameCode & NamePool.FP_MASK);
        if (fingerprint == StandardNames.XSI_NIL) {
            // Nillability 2 is the not-nillable case, as the message says. The attribute is still
            // processed after the error is reported.
            if (getNillability()==2) {
                String message = "The element is not nillable, so xsi:nil must not be present";
                ValidationException ve = new ValidationException(message);
                ve.setConstraintReference(1, "cvc-elt", "3.1");
                reportValidationError(ve, true, locationId);
            }
            String trimmed = Whitespace.trim(value);
            // The trimmed value must be "true" or "1" to set nil, so " 1 " sets it while "false"
            // or "0" leaves it unset. Nillability 0 never sets it.
            if (getNillability() != 0 &&
                    (trimmed.equals("true") || trimmed.equals("1"))) {
                nil = true;
            }
        }
        // validate the attribute content if there is a known declaration
        int annotation = StandardNames.XS_UNTYPED_ATOMIC;
        // Without a global declaration, or when validation fails, the attribute keeps the default
        // annotation.
        AttributeDecl decl = (AttributeDecl)getConfiguration().getAttributeDeclaration(fingerprint);
        if (decl != null) {
            SimpleType type = decl.getSimpleType();
            ValidationFailure err = type.validateContent(
                    value, getNamespaceResolver(), getConfiguration().getNameChecker());
            if (err != null) {
                err.setConstraintReference(1, "cvc-complex-type", "3");
                reportValidationError(err.makeException(), false, locationId);
            } else {
                if (type instanceof UserAtomicType) {
                    // The shared instance replaces the value both for the fixed-value test and for
                    // the event passed on.
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                annotation = type.getFingerprint();
                // Check fixed values
                if (!decl.testFixedValue(value, getNamespaceResolver())) {
                    // The fixed value is shown only when it is atomic; otherwise the message ends
                    // after "fixed value".
                    Value fixed = decl.getFixedValue();
                    String message = "The actual value " + Err.wrap(value, Err.VALUE)
                        + " of attribute "
                        + Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE)
                        + " does not match the required fixed value "
                        + (fixed instanceof AtomicValue ? Err.wrap(fixed.getStringValue(), Err.VALUE) : "");
                    ValidationException ve = new ValidationException(message);
                    ve.setConstraintReference(1, "cvc-au", "0");
                    reportValidationError(ve, false, locationId);
                }
            }
        }
        // The attribute is passed on even after an error has been reported.
        super.attribute(nameCode, annotation, value, locationId, properties);
    }

    /**
     * Process characters. This checks that if xsi:nil was specified, no content is present
     * except whitespace.
     *
     */

    public void characters(CharSequence chars, int locationId, int properties)
        throws XPathException
    {
        // Whitespace-only text is permitted inside a nilled element.
        if (nil && !Whitespace.isWhite(chars)) {
            String message = "No character content is allowed when xsi:nil is true";
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, "cvc-elt", "3.2.1");
            reportValidationError(ve, true, locationId);
        }
        super.characters(chars, locationId, properties);
    }

}
