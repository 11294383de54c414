/*
 * Builds the validator for an element and holds the per-element state that all validators share.
 * makeValidator chooses from the declaration, any xsi:type and the validation mode, then fills in
 * the declaration, nillability, start tag buffer, location and output. makeValidatorForType picks
 * the concrete class from the shape of the type. During the start tag, checkNil sets the nil flag
 * and equalsFixedValue compares typed values, while the containing-element fields supply names and
 * locations for messages.
 */
package com.welromex.validate;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A ContentValidator validates the attributes and content of one element against its type.
 * There is one for each open element; it supplies the validator for each child element.
 */

public abstract class ContentValidator extends ValidatingFilter {

    /**
     * Also serves as the element's namespace resolver, since getNamespaceResolver returns it.
     */
    protected StartTagBuffer startTagBuffer;
    protected SchemaType xsiType;
    protected boolean nil = false;

    /**
     * Stays xs:anyType until a subclass sets the type's fingerprint.
     */
    private int annotation = StandardNames.XS_ANY_TYPE;
    private ElementDecl elementDecl;
    private int nillability = 0;        // 0 = not applicable, 1 = nillable, 2 = not nillable
    /**
     * Fingerprint of the element being validated, or -1 when unknown, in which case messages say
     * just "element".
     */
    private int containingElement = -1;
    private int containingElementLocationId = 0;

    /**
     * Get the type against which the element is validated
     */

    public abstract SchemaType getSchemaType();

    /**
     * Get the validator for the child element most recently started
     */

    protected abstract ContentValidator getChildValidator();

    /**
     * Make a validator for an element.
     * @param decl the element declaration (global or context-determined), or null if none is known
     * @param nameCode the element name
     * @param locationId the location of the start tag
     * @param stb the start tag buffer, or null
     * @param xsiType the type named in xsi:type, or null
     * @param validationMode 1 strict, 2 lax, 0 context-determined (decl is a local declaration),
     * 3 preserve, 4 strip
     * @param pipe the pipeline configuration
     * @param out the receiver of the validated events
     * @throws ValidationException if the element cannot be validated
     */

    public static ContentValidator makeValidator(ElementDecl decl, int nameCode, int locationId,
            StartTagBuffer stb, SchemaType xsiType, int validationMode,
            PipelineConfiguration pipe, Receiver out) throws XPathException {
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)pipe.getConfiguration();
        NamePool pool = config.getNamePool();
        ContentValidator v;
        // Preserve and strip skip validation whatever the declaration, so a SkipValidator passes
        // the element through.
        if (validationMode == Validation.PRESERVE || validationMode == Validation.STRIP) {
            v = new SkipValidator();
        } else if (decl == null) {
            // Without a declaration, an xsi:type alone is enough to validate. Otherwise strict
            // mode rejects the element and lax mode falls back to a LaxValidator.
            if (xsiType != null) {
                v = makeValidatorForType(null, xsiType, pipe, out);
            } else if (validationMode == Validation.STRICT) {
                ValidationException ve = new ValidationException("There is no global declaration for element " +
                        Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT));
                ve.setConstraintReference(1, "cvc-elt", "1");
                throw ve;
            } else {
                v = new LaxValidator();
            }
        } else {
            SchemaType type = decl.getType();
            if (xsiType != null) {
                try {
                    // The xsi:type must derive from the declared type under the block values of
                    // both the declaration and the type, ORed together and masked with 3; a
                    // failure becomes a validation error.
                    config.checkTypeDerivationIsOK(xsiType, type, (decl.getBlock() | type.getBlock()) & 3);
                } catch (SchemaException e) {
                    ValidationException ve = new ValidationException("The type " + xsiType.getDescription() +
                            " named in xsi:type is not validly derived from the declared type of element " +
                            Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + ": " + e.getMessage());
                    ve.setConstraintReference(1, "cvc-elt", "4.3");
                    throw ve;
                }
                type = xsiType;
            }
            // The abstract check comes after any xsi:type substitution, so a non-abstract xsi:type
            // lets an element with an abstract declared type pass.
            if (type instanceof UserComplexType && ((UserComplexType)type).isAbstract()) {
                ValidationException ve = new ValidationException("The type of element " +
                        Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + " is abstract");
                ve.setConstraintReference(1, "cvc-elt", "2");
                throw ve;
            }
            // xs:anyType gets a validator built with the declaration instead of going through
            // makeValidatorForType.
            if (type.getFingerprint() == StandardNames.XS_ANY_TYPE) {
                v = new AnyTypeValidator(decl);
            } else {
                v = makeValidatorForType(null, type, pipe, out);
            }
            // These are set only when a declaration exists; without one, nillability stays 0 and
            // checkNil never sets nil.
            v.elementDecl = decl;
            v.nillability = (decl.isNillable() ? 1 : 2);
        }
        // A ConstraintChecker learns the declaration, including null for undeclared elements,
        // before the element's startElement reaches it.
        if (out instanceof ConstraintChecker) {
            ((ConstraintChecker)out).setElementDeclaration(decl);
        }
        v.xsiType = xsiType;
        v.startTagBuffer = stb;
        v.setPipelineConfiguration(pipe);
        v.setUnderlyingReceiver(out);
        // The containing element is taken from the element's own name, so this validator's
        // messages name this element.
        v.containingElement = nameCode & NamePool.FP_MASK;
        v.containingElementLocationId = locationId;
        return v;
    }

    /**
     * Make a validator for an element whose type is known
     * @param first unused (always null)
     * @param type the type of the element
     */

    public static ContentValidator makeValidatorForType(Object first, SchemaType type,
            PipelineConfiguration pipe, Receiver out) throws XPathException {
        ContentValidator v;
        // The checks go from most to least specific: anyType, then simple type, then complex types
        // by simple content, all compositor, empty content and finally general complex content.
        if (type == null || type.getFingerprint() == StandardNames.XS_ANY_TYPE) {
            v = new AnyTypeValidator();
        } else if (type instanceof SimpleType) {
            SimpleContentValidator sv = new SimpleContentValidator();
            sv.setSchemaType(type);
            v = sv;
        } else if (type instanceof UserComplexType) {
            UserComplexType ct = (UserComplexType)type;
            if (ct.isSimpleContent()) {
                SimpleContentValidator sv = new SimpleContentValidator();
                sv.setSchemaType(ct);
                v = sv;
            } else if (ct.getAllCompositor() != null) {
                v = new AllElementValidator(ct);
            } else if (ct.isEmptyContent()) {
                v = new EmptyContentValidator(ct);
            } else {
                ComplexContentValidator cv = new ComplexContentValidator();
                cv.setSchemaType(ct);
                v = cv;
            }
        } else {
            // xs:untyped and other built-in complex types accept anything
            v = new LaxValidator();
        }
        // Every branch ends with the pipeline and receiver set, so callers get a validator ready
        // to take events.
        v.setPipelineConfiguration(pipe);
        v.setUnderlyingReceiver(out);
        return v;
    }

    public void setStartTagBuffer(StartTagBuffer buffer) {
        startTagBuffer = buffer;
    }

    public void setXSIType(SchemaType type) {
        xsiType = type;
    }

    /**
     * Get the type annotation (fingerprint) to be given to the element
     */

    public int getAnnotation() {
        return annotation;
    }

    public void setAnnotation(int annotation) {
        this.annotation = annotation;
    }

    /**
     * Get the element declaration used, or null
     */

    public ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Set the element whose content is validated here (fingerprint, or -1 if unknown)
     */

    public void setContainingElement(int fingerprint, int locationId) {
        containingElement = fingerprint;
        containingElementLocationId = locationId;
    }

    public int getContainingElement() {
        return containingElement;
    }

    public String getContainingElementName() {
        if (containingElement == -1) {
            return "element";
        }
        return Err.wrap(getNamePool().getDisplayName(containingElement), Err.ELEMENT);
    }

    public int getContainingElementLocationId() {
        return containingElementLocationId;
    }

    /**
     * Get the nillability: 0 = no declaration, 1 = nillable, 2 = not nillable
     */

    public int getNillability() {
        return nillability;
    }

    public boolean isNil() {
        return nil;
    }

    /**
     * Get a resolver for the namespaces in scope for the element
     */

    public NamespaceResolver getNamespaceResolver() {
        return startTagBuffer;
    }

    /**
     * Test whether a valid value equals a fixed value: they are compared as typed values
     */

    protected boolean equalsFixedValue(Value fixed, SimpleType type, CharSequence value) throws XPathException {
        // The lexical value is converted to its typed value, and the two are compared through
        // schema-comparable keys, so values are compared, not strings.
        Value actual = Value.asValue(SequenceExtent.makeSequenceExtent(
                type.getTypedValue(value, getNamespaceResolver(), getConfiguration().getNameChecker())));
        return fixed.getSchemaComparable().equals(actual.getSchemaComparable());
    }

    /**
     * Check an xsi:nil attribute against the nillability of the element; sets the nil flag
     * @return true if the attribute is xsi:nil
     */

    protected boolean checkNil(int nameCode, CharSequence value, int locationId) throws XPathException {
        if ((nameCode & NamePool.FP_MASK) != StandardNames.XSI_NIL) {
            return false;
        }
        // xsi:nil on a non-nillable element is an error whatever the attribute's value.
        if (nillability == 2) {
            ValidationException ve = new ValidationException(
                    "Element " + getContainingElementName() + " is not nillable, so xsi:nil must not be present");
            ve.setConstraintReference(1, "cvc-elt", "3.1");
            reportValidationError(ve, true, locationId);
        }
        // Whitespace is trimmed, so " true " and "1" both set nil, but only for a nillable
        // element; "false" or "0" leave it unset.
        String trimmed = value.toString().trim();
        if (nillability == 1 && (trimmed.equals("true") || trimmed.equals("1"))) {
            nil = true;
        }
        // Returns true for any xsi:nil attribute, so the caller passes it through untyped.
        return true;
    }
}
