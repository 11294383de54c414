/*
 * Models a user-defined atomic simple type: a lexical value is whitespace-normalized, parsed by
 * the built-in atomic ancestor, checked against this type's facets and then relabelled with this
 * type. Type properties such as the primitive type and namespace sensitivity are all delegated to
 * that built-in ancestor. Schema compilation goes through validate, which adds atomic-specific
 * checks on the base type, facet applicability and facet restriction to the checks of
 * UserSimpleType.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.List;

import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;

/**
 * A user-defined atomic type: a restriction of an atomic type
 */

public class UserAtomicType extends UserSimpleType implements AtomicType {

    public UserAtomicType(SchemaAwareConfiguration config) {
        setConfiguration(config);
    }

    public boolean isAtomicType() {
        return true;
    }

    public AtomicType getCommonAtomicType() {
        return this;
    }

    /**
     * Get the built-in atomic type from which this type is derived
     */

    public BuiltInAtomicType getBuiltInAtomicBase() {
        SchemaType b = getBuiltInBaseType();
        // If the built-in ancestor is not an atomic type, or is null, xs:string is used, so the
        // delegating getters below never receive null.
        return (b instanceof BuiltInAtomicType ? (BuiltInAtomicType)b : BuiltInAtomicType.STRING);
    }

    public ItemType getPrimitiveItemType() {
        return getBuiltInAtomicBase().getPrimitiveItemType();
    }

    public int getPrimitiveType() {
        return getBuiltInAtomicBase().getPrimitiveType();
    }

    public boolean isNamespaceSensitive() {
        return getBuiltInAtomicBase().isNamespaceSensitive();
    }

    public void checkTypeDerivationIsOK(SchemaType type, int block) throws SchemaException {
        super.checkTypeDerivationIsOK(type, block);
    }

    /**
     * Validate a lexical value against the built-in base type and all the facets
     */

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver,
                                             NameChecker nameChecker) {
        try {
            // Validity is tested by building the typed value and discarding it; a
            // ValidationException becomes a failure result, while null means valid.
            makeValue(value, nsResolver, nameChecker);
            return null;
        } catch (ValidationException e) {
            return new ValidationFailure(e.getMessage());
        }
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        return SingletonIterator.makeIterator(makeValue(value, resolver, nameChecker));
    }

    private AtomicValue makeValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        // Whitespace is normalized before parsing, but the raw value is still passed to the facet
        // check and to the error message below.
        CharSequence normalized = applyWhitespaceNormalization(value);
        AtomicValue av;
        try {
            SequenceIterator iter = getBuiltInAtomicBase().getTypedValue(normalized, resolver, nameChecker);
            av = (AtomicValue)iter.next();
        } catch (ValidationException e) {
            throw e;
        } catch (XPathException e) {
            throw new ValidationException(e.getMessage());
        }
        // An empty iterator from the built-in type is treated as an invalid value.
        if (av == null) {
            throw new ValidationException("Value " + Err.wrap(value) + " is not valid for the type " + getDescription());
        }
        ValidationFailure f = checkAgainstFacets(av, value, getFacets());
        if (f != null) {
            throw f.makeException();
        }
        // Labelling happens only after all facets pass, so a returned value always carries this
        // type rather than its built-in ancestor.
        av.setTypeLabel(this);
        return av;
    }

    /**
     * Get the pooled instance of an enumeration value equal to the given string
     */

    public CharSequence getSharedInstance(String value) {
        Facet f = getFacet(Facet.ENUMERATION);
        if (f instanceof EnumerationFacetSet) {
            return ((EnumerationFacetSet)f).getSharedInstance(value);
        }
        // Without an enumeration facet set the given string itself is returned.
        return value;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // The status read before super.validate decides whether the atomic checks still need
        // running; a status of 2 or more means an earlier call already started or finished
        // validating this type, so super's result is returned unchanged.
        int before = getValidationStatus();
        boolean ok = super.validate(compiler);
        if (before >= 2) {
            return ok;
        }
        SchemaType base = getBaseType();
        // A base that is a list or union fails here, but xs:anySimpleType is accepted even though
        // it is not atomic.
        if (ok && base instanceof SimpleType && !(base instanceof AtomicType) &&
                base.getFingerprint() != StandardNames.XS_ANY_SIMPLE_TYPE) {
            compiler.error("The base type of atomic type " + getDescription() + " must be atomic", this);
            setValidationStatus(4);
            return false;
        }
        // && short-circuits, so the restriction checks of checkLocalFacets run only when every
        // local facet is applicable.
        return ok && checkApplicableFacets(compiler) && checkLocalFacets(this, compiler);
    }

    /**
     * Check that each local facet applies to the primitive type
     */

    private boolean checkApplicableFacets(SchemaCompiler compiler) throws SchemaException {
        BuiltInAtomicType prim = getBuiltInAtomicBase().getPrimitive();
        // These primitives accept length facets; for example maxInclusive on a type derived from
        // xs:string fails because string-like types reject ValueRangeFacet.
        boolean stringLike = prim == BuiltInAtomicType.STRING || prim == BuiltInAtomicType.ANY_URI ||
                prim == BuiltInAtomicType.HEX_BINARY || prim == BuiltInAtomicType.BASE64_BINARY ||
                prim == BuiltInAtomicType.QNAME || prim == BuiltInAtomicType.NOTATION;
        boolean ok = true;
        List facets = getLocalFacetList();
        for (int i = 0; i < facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            // Facet kinds other than the three tested below are treated as applicable to every
            // primitive.
            boolean applies = true;
            if (f instanceof LengthFacet) {
                applies = stringLike;
            } else if (f instanceof DigitsFacet) {
                applies = prim == BuiltInAtomicType.DECIMAL;
            } else if (f instanceof ValueRangeFacet) {
                applies = !stringLike && prim != BuiltInAtomicType.BOOLEAN;
            }
            if (!applies) {
                // Each inapplicable facet is reported and the loop continues, so all of them
                // appear in one run.
                compiler.error("The " + f.getName() + " facet is not applicable to type " + getDescription() +
                        ", which is derived from " + prim.getDisplayName(), this);
                ok = false;
            }
        }
        return ok;
    }

    /**
     * Check the local facets of a type against the facets of its base type: each must be a
     * valid restriction, and a fixed facet of the base must not be changed
     */

    static boolean checkLocalFacets(UserSimpleType type, SchemaCompiler compiler) throws SchemaException {
        // Being static and taking any UserSimpleType, this check does not depend on the atomic
        // variety; a base that is not a simple type leaves nothing to compare, so it passes.
        SchemaType base = type.getBaseType();
        if (!(base instanceof SimpleType)) {
            return true;
        }
        boolean ok = true;
        List facets = type.getLocalFacetList();
        for (int i = 0; i < facets.size(); i++) {
            Facet f = (Facet)facets.get(i);
            try {
                // Both exception kinds from the restriction check become compiler errors, so one
                // bad facet does not stop checking of the rest.
                f.checkFacetRestriction(type, (SimpleType)base);
            } catch (SchemaException e) {
                compiler.error(e.getMessage(), type);
                ok = false;
            } catch (ValidationException e) {
                compiler.error(e.getMessage(), type);
                ok = false;
            }
            if (base instanceof UserSimpleType) {
                Facet bf = ((UserSimpleType)base).getFacet(f.getName());
                // A fixed facet of a user-defined base may not be changed; enumeration sets are
                // exempt, and only a facet for which isNewlyIntroduced returns true against the
                // base is reported.
                if (bf != null && bf.isFixed() && !(f instanceof EnumerationFacetSet) &&
                        f.isNewlyIntroduced((SimpleType)base)) {
                    compiler.error("The " + f.getName() + " facet is fixed in the base type " +
                            base.getDescription() + ", so it cannot be changed", type);
                    ok = false;
                }
            }
        }
        return ok;
    }

    protected void serializeVariety(SchemaModelSerializer serializer) throws XPathException {
        serializer.emitAttribute("variety", "atomic");
    }
}
