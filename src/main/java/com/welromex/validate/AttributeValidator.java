/*
 * Validates the attributes of one element against the attribute uses and wildcard of its type, and
 * passes each attribute on to the next receiver with a type annotation. attribute is called once
 * per attribute: it looks the name up in the attribute group, falls back to the wildcard, and
 * records matched names in a set. startContent runs once the start tag is complete; it uses that
 * set to report missing required attributes and to emit default or fixed ones, then clears it.
 * Subclasses share processWildcardTerm for child elements matched by an element wildcard.
 */
package com.welromex.validate;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.AttributeWildcard;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserAtomicType;
import com.welromex.schema.Wildcard;

import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Value;

/**
 * A ContentValidator for an element whose type has attributes: it checks the attributes
 * against the type's combined attribute group and attribute wildcard, adds defaulted
 * attributes, and leaves the content to the subclass.
 */

public abstract class AttributeValidator extends ContentValidator {

    /**
     * Validator for the child element most recently started; processWildcardTerm or a subclass
     * sets it.
     */
    protected ContentValidator childValidator;
    private AttributeGroupDecl attributeGroup;
    /**
     * Fingerprints of declared attributes met in the current start tag; wildcard-matched
     * attributes are not recorded here.
     */
    private IntHashSet seen = new IntHashSet(10);

    public AttributeValidator() {
    }

    /**
     * Set the attributes allowed for the element (null if none are allowed)
     */

    public void setAttributeGroup(AttributeGroupDecl group) {
        attributeGroup = group;
    }

    /**
     * Validate an attribute of the element
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Masked with NamePool.FP_MASK to get the fingerprint that every declaration lookup below
        // uses.
        int fp = nameCode & NamePool.FP_MASK;
        // xsi:nil, and any fingerprint from xsi:type to xsi:noNamespaceSchemaLocation, bypasses
        // the attribute group and is passed on as untypedAtomic; checkNil runs first, so the nil
        // flag is set before content starts.
        if (checkNil(nameCode, value, locationId) ||
                (fp >= StandardNames.XSI_TYPE && fp <= StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION)) {
            nextReceiver.attribute(nameCode, StandardNames.XS_UNTYPED_ATOMIC, value, locationId, properties);
            return;
        }
        NamePool pool = getNamePool();
        // This annotation stays untypedAtomic whenever the value fails validation or no
        // declaration is found, and the attribute is still passed on in those cases.
        int annotation = StandardNames.XS_UNTYPED_ATOMIC;
        AttributeUse use = findAttributeUse(fp);
        if (use != null) {
            seen.add(fp);
            SimpleType type = use.getAttributeDecl().getSimpleType();
            if (isValid(type, nameCode, value, locationId)) {
                if (type instanceof UserAtomicType) {
                    // For a user atomic type, the value is replaced by that type's shared instance
                    // for the string. The replaced value is what gets compared with the fixed
                    // value and passed on.
                    value = ((UserAtomicType)type).getSharedInstance(value.toString());
                }
                annotation = type.getFingerprint();
                Value fixed = use.getFixedValue();
                // The fixed-value test runs only for a value that has already passed isValid, and
                // it compares typed values through equalsFixedValue rather than strings.
                if (fixed != null && !equalsFixedValue(fixed, type, value)) {
                    ValidationException ve = new ValidationException("The value " + Err.wrap(value, Err.VALUE) +
                            " of attribute " + Err.wrap(pool.getDisplayName(nameCode), Err.ATTRIBUTE) +
                            " does not match the required fixed value " + Err.wrap(fixed.getStringValue(), Err.VALUE));
                    ve.setConstraintReference(1, "cvc-complex-type", "3.1");
                    reportValidationError(ve, false, locationId);
                }
            }
        } else {
            // An attribute with no matching use can still be accepted through the group's
            // wildcard, provided the wildcard exists and its namespace test matches the
            // attribute's URI.
            AttributeWildcard aw = (attributeGroup == null ? null : attributeGroup.getAttributeWildcard());
            Wildcard w = (aw == null ? null : aw.getWildcard());
            if (w != null && w.matches(pool.getURI(nameCode))) {
                String pc = w.getProcessContents();
                // With processContents skip, no declaration is looked up, so the attribute passes
                // untyped with no error. With lax, a missing global declaration is also silent;
                // only strict reports it.
                AttributeDecl decl = ("skip".equals(pc) ? null :
                        (AttributeDecl)getConfiguration().getAttributeDeclaration(fp));
                if (decl == null) {
                    if ("strict".equals(pc)) {
                        ValidationException ve = new ValidationException("There is no global declaration for attribute " +
                                Err.wrap(pool.getDisplayName(nameCode), Err.ATTRIBUTE) +
                                ", which is required by the strict attribute wildcard");
                        ve.setConstraintReference(1, "cvc-wildcard", "1");
                        reportValidationError(ve, false, locationId);
                    }
                } else {
                    SimpleType type = decl.getSimpleType();
                    if (isValid(type, nameCode, value, locationId)) {
                        annotation = type.getFingerprint();
                    }
                }
            } else {
                // The attribute has neither a declared use nor a matching wildcard. The error is
                // reported, but the attribute is still forwarded below.
                ValidationException ve = new ValidationException("Attribute " +
                        Err.wrap(pool.getDisplayName(nameCode), Err.ATTRIBUTE) +
                        " is not allowed on " + getContainingElementName());
                ve.setConstraintReference(1, "cvc-complex-type", "3.2.2");
                reportValidationError(ve, false, locationId);
            }
        }
        nextReceiver.attribute(nameCode, annotation, value, locationId, properties);
    }

    /**
     * Check an attribute value against its type; if it is not valid, report the error and return false
     */

    private boolean isValid(SimpleType type, int nameCode, CharSequence value, int locationId)
            throws XPathException {
        // validateContent returns a failure object instead of throwing, so null means the value is
        // valid; prefixes in it are resolved through the start tag's namespaces.
        ValidationFailure err = type.validateContent(value, getNamespaceResolver(),
                getConfiguration().getNameChecker());
        if (err != null) {
            ValidationException ve = new ValidationException("Attribute " +
                    Err.wrap(getNamePool().getDisplayName(nameCode), Err.ATTRIBUTE) + " of " +
                    getContainingElementName() + ": " + err.getMessage());
            ve.setConstraintReference(1, "cvc-attribute", "3");
            reportValidationError(ve, false, locationId);
            return false;
        }
        return true;
    }

    /**
     * At the end of the start tag, check that required attributes are present and add
     * attributes that have default values
     */

    public void startContent() throws XPathException {
        if (attributeGroup != null) {
            List uses = attributeGroup.getAttributeUses();
            for (int i = 0; i < uses.size(); i++) {
                AttributeUse use = (AttributeUse)uses.get(i);
                AttributeDecl decl = use.getAttributeDecl();
                int fp = decl.getFingerprint();
                // Attributes present in the start tag need no default and cannot be missing.
                if (seen.contains(fp)) {
                    continue;
                }
                if (use.isRequired()) {
                    ValidationException ve = new ValidationException("Required attribute " +
                            Err.wrap(decl.getDisplayName(), Err.ATTRIBUTE) + " is missing from " +
                            getContainingElementName());
                    ve.setConstraintReference(1, "cvc-complex-type", "4");
                    reportValidationError(ve, false, getContainingElementLocationId());
                } else {
                    Value fixed = use.getFixedValue();
                    // A fixed value takes precedence over a default; an optional attribute with
                    // neither is simply left absent.
                    String def = (fixed != null ? fixed.getStringValue() : use.getDefaultValue());
                    if (def != null) {
                        // Each defaulted attribute is emitted with its declared type's annotation,
                        // the element's location and a properties value of 8, and is not validated
                        // again.
                        nextReceiver.attribute(fp, decl.getSimpleType().getFingerprint(), def,
                                getContainingElementLocationId(), 8);
                    }
                }
            }
        }
        // Cleared here, so a later start tag handled by this validator begins with no attributes
        // recorded.
        seen = new IntHashSet(10);
        nextReceiver.startContent();
    }

    /**
     * Linear search of the group's attribute uses by fingerprint; returns null when no group is
     * set or no use matches.
     */
    private AttributeUse findAttributeUse(int fingerprint) {
        if (attributeGroup == null) {
            return null;
        }
        List uses = attributeGroup.getAttributeUses();
        for (int i = 0; i < uses.size(); i++) {
            AttributeUse use = (AttributeUse)uses.get(i);
            if (use.getAttributeDecl().getFingerprint() == fingerprint) {
                return use;
            }
        }
        return null;
    }

    /**
     * Process a child element that matches an element wildcard. Sets childValidator.
     * @return the type annotation for the child element
     */

    public int processWildcardTerm(Wildcard w, int nameCode, int locationId) throws XPathException {
        String pc = w.getProcessContents();
        if ("skip".equals(pc)) {
            childValidator = new SkipValidator();
            childValidator.setAnnotation(StandardNames.XS_ANY_TYPE);
        } else {
            // For strict and lax the global declaration is looked up by fingerprint. When none
            // exists, makeValidator throws under strict mode and returns a LaxValidator under lax.
            ElementDecl decl = (ElementDecl)getConfiguration().getElementDeclaration(nameCode & NamePool.FP_MASK);
            try {
                childValidator = makeValidator(decl, nameCode, locationId, startTagBuffer, xsiType,
                        ("strict".equals(pc) ? Validation.STRICT : Validation.LAX),
                        getPipelineConfiguration(), getUnderlyingReceiver());
            } catch (ValidationException e) {
                // A failure to build the validator is reported, and an AnyTypeValidator takes its
                // place so the child's events are still handled.
                reportValidationError(e, true, locationId);
                childValidator = new AnyTypeValidator();
            }
        }
        // The returned fingerprint becomes the child element's type annotation; for skip it is
        // xs:anyType.
        return childValidator.getAnnotation();
    }
}
