/* Part of the engine stand-in: an xs:double or xs:float value. */
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * xs:double, or xs:float when the type label says so (the value is then rounded to float precision).
 */
public final class DoubleValue extends NumericValue {

    private final double value;

    public DoubleValue(double value, AtomicType type) {
        this.value = value;
        typeLabel = type;
    }

    private boolean isFloat() {
        return getPrimitiveType() == BuiltInAtomicType.FLOAT;
    }

    public double getDoubleValue() {
        return value;
    }

    public BigDecimal getDecimalValue() {
        return new BigDecimal(isFloat() ? Float.toString((float)value) : Double.toString(value));
    }

    public boolean isWholeNumber() {
        return value == Math.floor(value) && !Double.isInfinite(value);
    }

    public String getStringValue() {
        if (Double.isNaN(value)) {
            return "NaN";
        } else if (Double.isInfinite(value)) {
            return value > 0 ? "INF" : "-INF";
        } else if (value == 0) {
            return (1 / value < 0) ? "-0" : "0";
        }
        double a = Math.abs(value);
        if (a >= 1e-6 && a < 1e6) {
            return NumericValue.normalize(getDecimalValue()).toPlainString();
        }
        // For magnitudes from 1e6 up to 1e7, Java's toString still gives plain digits, so 1e6
        // comes out as 1000000.0, where Saxon writes 1.0E6; from 1e7 up, and below 1e-6, both give
        // the same exponent form.
        return isFloat() ? Float.toString((float)value) : Double.toString(value);
    }

    /** Float and double keys never compare equal; -0 equals 0 */
    public Comparable getSchemaComparable() {
        double d = (value == 0 ? 0.0 : value);
        if (isFloat()) {
            return Float.valueOf((float)d);
        }
        return Double.valueOf(d);
    }
}
