/* Part of the engine stand-in: an integer that fits in a long. */
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.math.BigInteger;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * An integer held as a long.
 */
public final class Int64Value extends IntegerValue {

    private final long value;

    public Int64Value(long value) {
        this(value, BuiltInAtomicType.INTEGER);
    }

    public Int64Value(long value, AtomicType type) {
        this.value = value;
        typeLabel = type;
    }

    public long longValue() {
        return value;
    }

    public double getDoubleValue() {
        return value;
    }

    public BigInteger asBigInteger() {
        return BigInteger.valueOf(value);
    }

    public BigDecimal getDecimalValue() {
        return BigDecimal.valueOf(value);
    }

    public String getStringValue() {
        return Long.toString(value);
    }
}
