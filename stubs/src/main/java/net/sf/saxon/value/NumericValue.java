/* Part of the engine stand-in: a numeric value (decimal, integer, float, double). */
package net.sf.saxon.value;

import java.math.BigDecimal;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * A number of any numeric type.
 */
public abstract class NumericValue extends AtomicValue {

    public abstract double getDoubleValue();

    /** The value as a BigDecimal (not for NaN or infinity) */
    public abstract BigDecimal getDecimalValue();

    /** The same number with no trailing zeros and a scale of at least 0, so equal numbers are equal() */
    static BigDecimal normalize(BigDecimal d) {
        if (d.signum() == 0) {
            return BigDecimal.ZERO;
        }
        d = d.stripTrailingZeros();
        return d.scale() < 0 ? d.setScale(0) : d;
    }

    /** XPath compares numbers of different types as doubles, so the key is a Double (-0 as 0) */
    public Object getXPathComparable(boolean ordered, StringCollator collator, XPathContext context) {
        double d = getDoubleValue();
        return Double.valueOf(d == 0 ? 0.0 : d);
    }

    /** True if the value has no fractional part (false for NaN and infinity) */
    public abstract boolean isWholeNumber();

    /** The value as a long (truncated) */
    public long longValue() throws XPathException {
        return (long)getDoubleValue();
    }
}
