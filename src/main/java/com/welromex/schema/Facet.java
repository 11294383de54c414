package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.Serializable;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Value;

/**
 * Holds details of a Facet (within a SimpleType)
 */

public abstract class Facet implements Serializable {

    // Symbolic names
    public static final String ENUMERATION = "enumeration";
    /**
     * These strings are the local names of the facet elements, and they are the keys used by
     * getName, getFacet and makeFacet.
     */
    public static final String LENGTH = "length";
    public static final String PATTERN = "pattern";
    public static final String MAX_EXCLUSIVE = "maxExclusive";
    public static final String MAX_INCLUSIVE = "maxInclusive";
    public static final String MIN_EXCLUSIVE = "minExclusive";
    public static final String MIN_INCLUSIVE = "minInclusive";
    public static final String MAX_LENGTH = "maxLength";
    public static final String MIN_LENGTH = "minLength";
    public static final String WHITESPACE = "whiteSpace";
    public static final String TOTALDIGITS = "totalDigits";
    public static final String FRACTIONDIGITS = "fractionDigits";
    public static final String ASSERT = "assert";

    /**
     * Whether this facet is fixed, so that it cannot be overruled in a subtype
     */

    private boolean fixed = false;

    public boolean isFixed() {
        return fixed;
    }

    public abstract void setValue(String value) throws SchemaException;

    public void setFixed(boolean fixed) {
        this.fixed = fixed;
    }

    /**
     * Get the local name of the facet
     *
     * @return the local name of the facet
     */

    public abstract String getName();

    /**
     * Get the value of the facet
     *
     * @return the value of the facet
     */

    public abstract String getValue();

    /**
     * Get the value converted to a long integer
     *
     * @return the value of the facet
     */

    public long toLong() throws NumberFormatException {
        // Throws NumberFormatException for any value that is not a decimal integer within long
        // range; e.g. "10" gives 10.
        return Long.parseLong(getValue());
    }

    /**
     * Check that the Facet is valid with respect to its base type. The default implementation
     * does nothing.
     *
     * @param type the SchemaType being restricted
     * @param base the base type for the restriction
     * @throws SchemaException if the facet is invalid
     * @throws net.sf.saxon.type.ValidationException
     *                         if validation of the facet fails
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base)
            throws SchemaException, ValidationException {
        // no-op;
    }

    /**
     * Test whether the facet is newly introduced in a derived type definition, or whether its
     * value is changed from the base type. This is used to ensure that the {fixed} property of
     * the facet can be changed from the base type setting to true, but not from true to false.
     * @param base the base type
     * @return true if the facet is new or changed
     */

    public boolean isNewlyIntroduced(SimpleType base) {
        // Facets are compared only by name and string value with the same-named facet of a
        // user-defined base; e.g. maxLength "10" against a base maxLength "10" is not new, but
        // "12" is. A built-in base counts every facet as new.
        if (base instanceof UserSimpleType) {
            Facet f = ((UserSimpleType)base).getFacet(getName());
            return (f == null || !getValue().equals(f.getValue()));
        } else {
            return true;
        }
    }

    /**
     * Ask whether a value is accepted by a test on this facet. Returns true by default; overridden
     * for facets such as EnumerationFacetSet.
     *
     * @param value the value to be tested.
     * @return true if the value is accepted by this facet.
     */

    public boolean testAtomicValue(AtomicValue value) {
        return true;
    }

    public boolean testListValue(Value value) {
        return true;
    }

    /**
     * Ask whether a length is accepted by a test on this facet. Returns true by default.
     *
     * @param length the length (count of entities)
     * @return true if the value is accepted by this facet.
     */

    public boolean testLength(int length) {
        return true;
    }

    /**
     * Ask if this facet implies a whitespace action. This is non-zero for a WhitespaceFacet,
     * or zero for any other facet.
     *
     * @return the implied whitespace action
     */

    public int getWhitespaceAction() {
        // Zero means this facet implies no whitespace action.
        return 0;
    }

    /**
     * Serialize the facet to XML as an element named after the facet, with its value
     * and, if fixed, a fixed attribute
     *
     * @param serializer the serializer
     * @throws net.sf.saxon.trans.XPathException
     *          if an error occurs
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getName());
        // The value must be set before serialising. Otherwise this fails instead of writing an
        // empty value attribute.
        if (getValue() == null) {
            throw new NullPointerException("*** Facet " + getName() + " has no value");
        }
        serializer.emitAttribute("value", getValue());
        if (isFixed()) {
            serializer.emitAttribute("fixed", "true");
        }
        serializer.endElement();
    }

    /**
     * Determine whether a local name is the name of a known facet
     *
     * @param name the local name of the element
     * @return true if it is recognized
     */

    public static boolean isFacetName(String name) {
        // assert is accepted here, but makeFacet has no branch for it and throws "Unknown facet"
        // for that name.
        if (ASSERT.equals(name)) {
            return true;
        } else if (ENUMERATION.equals(name)) {
            return true;
        } else if (LENGTH.equals(name)) {
            return true;
        } else if (PATTERN.equals(name)) {
            return true;
        } else if (MAX_EXCLUSIVE.equals(name)) {
            return true;
        } else if (MIN_EXCLUSIVE.equals(name)) {
            return true;
        } else if (MAX_INCLUSIVE.equals(name)) {
            return true;
        } else if (MIN_INCLUSIVE.equals(name)) {
            return true;
        } else if (MAX_LENGTH.equals(name)) {
            return true;
        } else if (MIN_LENGTH.equals(name)) {
            return true;
        } else if (WHITESPACE.equals(name)) {
            return true;
        } else if (TOTALDIGITS.equals(name)) {
            return true;
        } else if (FRACTIONDIGITS.equals(name)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Factory method to create a Facet object having a given name and value
     *
     * @param name   the local name of the facet (always in the XML Schema namespace)
     * @param value  the value of the facet, as a string
     * @param config The Configuration
     * @param resolver the namespace resolver used for enumeration facets
     * @return the newly created facet.
     * @throws SchemaException validation failure
     */

    public static Facet makeFacet(String name, String value, SchemaAwareConfiguration config, NamespaceResolver resolver)
            throws SchemaException {
        // Each branch creates the facet and passes it the raw string, so any parsing error comes
        // from that facet's setValue.
        if (name.equals(PATTERN)) {
            PatternFacet pf = new PatternFacet(config);
            pf.setValue(value);
            return pf;
        } else if (name.equals(ENUMERATION)) {
            EnumerationFacet ef = new EnumerationFacet();
            ef.setValue(value);
            // Only enumeration facets keep the namespace resolver, which QName and NOTATION values
            // need.
            ef.setNamespaceContext(resolver);
            return ef;
        } else if (name.equals(LENGTH)) {
            LengthFacet lf = new LengthFacet();
            lf.setValue(value);
            return lf;
        } else if (name.equals(MIN_LENGTH)) {
            MinLengthFacet lf = new MinLengthFacet();
            lf.setValue(value);
            return lf;
        } else if (name.equals(MAX_LENGTH)) {
            MaxLengthFacet lf = new MaxLengthFacet();
            lf.setValue(value);
            return lf;
        } else if (name.equals(MIN_INCLUSIVE)) {
            // The ValueRangeFacet codes 0 to 3 follow the order minInclusive, maxInclusive,
            // minExclusive, maxExclusive.
            ValueRangeFacet vrf = new ValueRangeFacet(0);
            vrf.setValue(value);
            return vrf;
        } else if (name.equals(MAX_INCLUSIVE)) {
            ValueRangeFacet vrf = new ValueRangeFacet(1);
            vrf.setValue(value);
            return vrf;
        } else if (name.equals(MIN_EXCLUSIVE)) {
            ValueRangeFacet vrf = new ValueRangeFacet(2);
            vrf.setValue(value);
            return vrf;
        } else if (name.equals(MAX_EXCLUSIVE)) {
            ValueRangeFacet vrf = new ValueRangeFacet(3);
            vrf.setValue(value);
            return vrf;
        } else if (name.equals(TOTALDIGITS)) {
            // DigitsFacet takes 0 for totalDigits and 1 for fractionDigits.
            DigitsFacet df = new DigitsFacet(0);
            df.setValue(value);
            return df;
        } else if (name.equals(FRACTIONDIGITS)) {
            DigitsFacet df = new DigitsFacet(1);
            df.setValue(value);
            return df;
        } else if (name.equals(WHITESPACE)) {
            WhitespaceFacet wf = new WhitespaceFacet();
            wf.setValue(value);
            return wf;
        } else {
            throw new SchemaException("Unknown facet: " + name);
        }
    }

}
