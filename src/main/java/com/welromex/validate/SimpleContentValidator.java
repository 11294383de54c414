/*
 * Validates an element whose content is text of one simple type: either the element's own simple
 * type or a complex type's simple content. setSchemaType must be called first, because it sets the
 * annotation, the content type and the attribute group. characters buffers and forwards all text,
 * and startElement reports any child element. endElement then checks the buffered text: it applies
 * the xsi:nil rule, puts in a default or fixed value when the content is empty, validates against
 * the content type and compares with any fixed value.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * Validator for an element whose type is a simple type, or a complex type with simple content.
 * The text is collected and checked against the simple type at the end tag.
 */

public class SimpleContentValidator extends AttributeValidator {

    private SchemaType type;
    private SimpleType contentType;
    /**
     * Holds all of the element's text so it can be checked once, at the end tag.
     */
    private FastStringBuffer buffer = new FastStringBuffer(80);
    /**
     * Set by any child element; the content is then not validated at the end tag, since the child
     * has already been reported.
     */
    private boolean hasChildren = false;

    public SimpleContentValidator() {
    }

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Set the type: a simple type, or a complex type with simple content
     */

    public void setSchemaType(SchemaType type) {
        this.type = type;
        setAnnotation(type.getFingerprint());
        if (type instanceof UserComplexType) {
            // For a complex type, the text is checked against its simple content type, and
            // attributes against its combined attribute group.
            contentType = ((UserComplexType)type).getSimpleContentType();
            setAttributeGroup(((UserComplexType)type).getCombinedAttributeGroup());
        } else {
            contentType = (SimpleType)type;
            // A plain simple type allows no attributes, so no attribute group is set.
            setAttributeGroup(null);
        }
    }

    protected ContentValidator getChildValidator() {
        return childValidator;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        hasChildren = true;
        ValidationException ve = new ValidationException("Element " +
                Err.wrap(getNamePool().getDisplayName(nameCode), Err.ELEMENT) + " is not allowed in " +
                getContainingElementName() + ", whose type has simple content");
        ve.setConstraintReference(1, "cvc-type", "3.1.2");
        reportValidationError(ve, true, locationId);
        // The child's subtree goes to an AnyTypeValidator and is annotated xs:anyType below, so
        // its own content raises no further errors here.
        childValidator = new AnyTypeValidator();
        nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        buffer.append(chars);
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endElement() throws XPathException {
        ElementDecl decl = getElementDeclaration();
        // When nil is set, only whitespace text is accepted, and the content type is not checked
        // at all.
        if (nil) {
            if (buffer.length() > 0 && !Whitespace.isWhite(buffer)) {
                ValidationException ve = new ValidationException(
                        "No character content is allowed in " + getContainingElementName() + " when xsi:nil is true");
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        } else if (!hasChildren) {
            String value = buffer.toString();
            // Only truly empty content (not whitespace) takes a substitute. A fixed value wins
            // over a default, and the chosen text is also sent downstream as the element's text.
            if (decl != null && value.length() == 0) {
                Value fixed = decl.getFixedValue();
                String def = (fixed != null ? fixed.getStringValue() : decl.getDefaultValue());
                if (def != null) {
                    value = def;
                    nextReceiver.characters(def, getContainingElementLocationId(), 0);
                }
            }
            // The value checked is either the buffered text or the substituted value.
            ValidationFailure err = contentType.validateContent(value, getNamespaceResolver(),
                    getConfiguration().getNameChecker());
            if (err != null) {
                ValidationException ve = new ValidationException("The content of " + getContainingElementName() +
                        " is not valid: " + err.getMessage());
                ve.setConstraintReference(1, "cvc-type", "3.1.3");
                reportValidationError(ve, true, getContainingElementLocationId());
            } else if (decl != null && decl.getFixedValue() != null && buffer.length() > 0 &&
                    !equalsFixedValue(decl.getFixedValue(), contentType, value)) {
                ValidationException ve = new ValidationException("The content of " + getContainingElementName() +
                        " differs from the fixed value " + Err.wrap(decl.getFixedValue().getStringValue(), Err.VALUE));
                ve.setConstraintReference(1, "cvc-elt", "5.2.2.2");
                reportValidationError(ve, true, getContainingElementLocationId());
            }
        }
        // The end tag is forwarded after any substituted text, so that text falls inside the
        // element.
        nextReceiver.endElement();
    }
}
