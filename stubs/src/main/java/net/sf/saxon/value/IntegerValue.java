/* Part of the engine stand-in: a value of xs:integer or a type derived from it. */
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.sf.saxon.type.AtomicType;

/**
 * An integer: an Int64Value when it fits in a long, else a BigIntegerValue.
 */
public abstract class IntegerValue extends NumericValue {

    public abstract BigInteger asBigInteger();

    /** An integer value of the given type */
    public static IntegerValue makeIntegerValue(BigInteger value, AtomicType type) {
        if (value.bitLength() < 64) {
            return new Int64Value(value.longValue(), type);
        }
        return new BigIntegerValue(value, type);
    }

    public BigDecimal getDecimalValue() {
        return new BigDecimal(asBigInteger());
    }

    public boolean isWholeNumber() {
        return true;
    }

    public String getStringValue() {
        return asBigInteger().toString();
    }

    public Comparable getSchemaComparable() {
        return normalize(getDecimalValue());
    }
}
