/* Part of the engine stand-in: an integer too large for a long. */
package net.sf.saxon.value;

import java.math.BigInteger;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;

/**
 * An integer held as a BigInteger.
 */
public final class BigIntegerValue extends IntegerValue {

    private final BigInteger value;

    public BigIntegerValue(BigInteger value, AtomicType type) {
        this.value = value;
        typeLabel = type;
    }

    public BigInteger asBigInteger() {
        return value;
    }

    public double getDoubleValue() {
        return value.doubleValue();
    }

    public long longValue() throws XPathException {
        if (value.bitLength() >= 64) {
            throw new XPathException("Integer " + value + " is too large for a long", "FOAR0002");
        }
        return value.longValue();
    }
}
