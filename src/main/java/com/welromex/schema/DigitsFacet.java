/*
 * Implements the totalDigits and fractionDigits facets, chosen by kind. Each value is parsed as a
 * BigDecimal and its digits are counted after trailing zeros are removed.
 */
package com.welromex.schema;

import java.math.BigDecimal;

import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;

/**
 * The totalDigits (kind 0) or fractionDigits (kind 1) facet
 */

public class DigitsFacet extends Facet {

    private int kind;
    private int value;

    public DigitsFacet(int kind) {
        this.kind = kind;
    }

    public String getName() {
        return (kind == 0 ? TOTALDIGITS : FRACTIONDIGITS);
    }

    public String getValue() {
        return "" + value;
    }

    public void setValue(String value) throws SchemaException {
        this.value = LengthFacet.parseLength(value, getName());
        // A totalDigits value of 0 is rejected, but a fractionDigits value of 0 is allowed.
        if (kind == 0 && this.value == 0) {
            throw new SchemaException("The value of the totalDigits facet must be a positive integer");
        }
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        if (base instanceof UserSimpleType) {
            Facet bf = ((UserSimpleType)base).getFacet(getName());
            // Compares only against the same facet on the base; exceeding the base's value is an
            // error.
            if (bf instanceof DigitsFacet && value > ((DigitsFacet)bf).value) {
                throw new SchemaException("The " + getName() + " facet (" + value +
                        ") must not exceed the " + getName() + " facet of the base type (" + bf.getValue() + ")");
            }
        }
    }

    public boolean testAtomicValue(AtomicValue v) {
        BigDecimal d;
        try {
            d = new BigDecimal(v.getStringValue().trim()).stripTrailingZeros();
        } catch (NumberFormatException e) {
            // A value that BigDecimal cannot parse passes this facet.
            return true;
        }
        int precision = d.precision();
        int scale = d.scale();
        if (kind == 0) {
            // Examples: 123.450 becomes 123.45 with precision 5 and scale 2, giving total 5; 1200
            // becomes 1.2E+3 with precision 2 and scale -2, giving total 4; 0.005 has precision 1
            // and scale 3, giving total 3.
            int total = (scale < 0 ? precision - scale : Math.max(precision, scale));
            if (d.signum() == 0) {
                // Zero counts as one digit whatever its scale.
                total = 1;
            }
            return total <= value;
        } else {
            // A negative scale, which an integer gets once its zeros are stripped, counts as zero
            // fraction digits.
            return Math.max(scale, 0) <= value;
        }
    }
}
