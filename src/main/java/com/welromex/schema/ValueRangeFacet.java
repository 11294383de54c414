/*
 * Represents one of the four range bounds of a user simple type, chosen by a kind number that
 * indexes NAMES and selects the comparison in testAtomicValue. setValue stores the lexical value,
 * and convertToTargetType turns it into an atomic value of the built-in base type. Only the
 * converted value is used: until then typedValue is null and every value passes.
 * checkFacetRestriction converts the value itself, then tests the bound against each range facet
 * of a user-defined base type.
 */
package com.welromex.schema;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
 * A range facet: minInclusive (0), maxInclusive (1), minExclusive (2) or maxExclusive (3).
 * Its value is converted to the restricted type and compared with values at run time.
 */

public class ValueRangeFacet extends Facet {

    /**
     * Ordered to match the kind numbers, so NAMES[kind] is this facet's name, an even index is a
     * lower bound and an odd index is an upper bound.
     */
    private static final String[] NAMES = {MIN_INCLUSIVE, MAX_INCLUSIVE, MIN_EXCLUSIVE, MAX_EXCLUSIVE};

    /**
     * Must be 0 to 3, since it indexes NAMES and picks the case in testAtomicValue.
     */
    private int kind;
    private String value;
    private AtomicValue typedValue;

    public ValueRangeFacet(int kind) {
        this.kind = kind;
    }

    public String getName() {
        return NAMES[kind];
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) throws SchemaException {
        this.value = value;
    }

    public AtomicValue getTypedValue() {
        return typedValue;
    }

    /**
     * Convert the facet value to a value of the built-in type on which the type is based
     */

    public void convertToTargetType(UserSimpleType type, Configuration config) throws SchemaException {
        SchemaType base = type.getBuiltInBaseType();
        if (!(base instanceof SimpleType)) {
            throw new SchemaException("The " + getName() + " facet can only be used with a simple type");
        }
        try {
            SequenceIterator iter = ((SimpleType)base).getTypedValue(value, null, config.getNameChecker());
            // Only the first item of the typed value is kept as the bound.
            typedValue = (AtomicValue)iter.next();
        } catch (XPathException e) {
            throw new SchemaException("The value " + value + " of the " + getName() +
                    " facet is not valid for the type " + type.getDescription() + ": " + e.getMessage());
        }
    }

    /**
     * Check that the bound keeps within the range facets of the base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        // Conversion comes first so that typedValue is set before it is compared with the base
        // bounds; a conversion failure ends the check with its SchemaException.
        convertToTargetType(type, type.getConfiguration());
        if (base instanceof UserSimpleType) {
            for (int k = 0; k < 4; k++) {
                Facet bf = ((UserSimpleType)base).getFacet(NAMES[k]);
                // Base facets with no converted value are skipped. When an exclusive bound equals
                // the base bound, the parity of k and kind decides; otherwise the bound must pass
                // the base facet's own test. Example: against a base maxInclusive of 10,
                // maxExclusive 10 (kind 3, k 1, both odd) passes, while minExclusive 10 (kind 2,
                // even) fails.
                if (bf instanceof ValueRangeFacet && ((ValueRangeFacet)bf).typedValue != null) {
                    // an exclusive bound may equal a base bound on its own side, but not one on the other side
                    boolean ok = (kind >= 2 && typedValue.getSchemaComparable().compareTo(
                            ((ValueRangeFacet)bf).typedValue.getSchemaComparable()) == 0 ?
                            k % 2 == kind % 2 : bf.testAtomicValue(typedValue));
                    if (!ok) {
                        throw new SchemaException("The " + getName() + " facet (" + value +
                                ") is not a valid restriction of the " + NAMES[k] + " facet of the base type (" +
                                bf.getValue() + ")");
                    }
                }
            }
        }
    }

    /**
     * Compare a value with the bound
     */

    public boolean testAtomicValue(AtomicValue v) {
        // An unconverted bound accepts every value.
        if (typedValue == null) {
            return true;
        }
        int c;
        try {
            c = v.getSchemaComparable().compareTo(typedValue.getSchemaComparable());
        } catch (RuntimeException e) {
            return false;
        }
        // c is the sign of v against the bound: for maxExclusive 10, v = 10 gives c = 0 and fails,
        // and v = 9 gives c < 0 and passes.
        switch (kind) {
            case 0: return c >= 0;
            case 1: return c <= 0;
            case 2: return c > 0;
            default: return c < 0;
        }
    }
}
