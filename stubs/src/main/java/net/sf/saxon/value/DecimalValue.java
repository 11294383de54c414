/* Part of the engine stand-in: an xs:decimal value. */
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.AtomicType;

/**
 * xs:decimal (and user types derived from it that are not integers).
 */
public final class DecimalValue extends NumericValue {

    private final BigDecimal value;

    public DecimalValue(BigDecimal value, AtomicType type) {
        this.value = value;
        typeLabel = type;
    }

    public BigDecimal getDecimalValue() {
        return value;
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    public boolean isWholeNumber() {
        return normalize(value).scale() == 0;
    }

    /** The canonical form: no exponent, no trailing zeros after the point */
    public String getStringValue() {
        if (value.signum() == 0) {
            return "0";
        }
        return value.stripTrailingZeros().toPlainString();
    }

    /** Equal numbers give equal keys whatever their scale (1.0 = 1 = integer 1) */
    public Comparable getSchemaComparable() {
        return normalize(value);
    }
}
