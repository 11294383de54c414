/* Part of the engine stand-in: an xs:duration value (also dayTimeDuration, yearMonthDuration). */
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * A duration: a number of months and a number of seconds, with one sign.
 */
public final class DurationValue extends AtomicValue {

    private static final Pattern DURATION = Pattern.compile(
            "(-)?P(?:([0-9]+)Y)?(?:([0-9]+)M)?(?:([0-9]+)D)?(?:T(?:([0-9]+)H)?(?:([0-9]+)M)?(?:([0-9]+(?:\\.[0-9]*)?|\\.[0-9]+)S)?)?");

    /** Average seconds in a month, used only to order durations that mix months and seconds */
    private static final BigDecimal MONTH = BigDecimal.valueOf(2629746);

    private final long months;
    private final BigDecimal seconds;
    private final String lexical;

    private DurationValue(long months, BigDecimal seconds, String lexical, BuiltInAtomicType type) {
        this.months = months;
        this.seconds = seconds;
        this.lexical = lexical;
        typeLabel = type;
    }

    /** Parse a duration of the given type (whitespace already collapsed); null if invalid */
    public static DurationValue makeDuration(String s, BuiltInAtomicType type) {
        Matcher m = DURATION.matcher(s);
        if (!m.matches() || s.endsWith("P") || s.endsWith("T")) {
            return null;
        }
        boolean ym = m.group(2) != null || m.group(3) != null;
        boolean dt = m.group(4) != null || m.group(5) != null || m.group(6) != null || m.group(7) != null;
        if ((type.isSubTypeOf(BuiltInAtomicType.DAY_TIME_DURATION) && ym) ||
                (type.isSubTypeOf(BuiltInAtomicType.YEAR_MONTH_DURATION) && dt)) {
            return null;
        }
        try {
            long months = num(m.group(2)) * 12 + num(m.group(3));
            BigDecimal secs = BigDecimal.valueOf(num(m.group(4)) * 86400 + num(m.group(5)) * 3600 + num(m.group(6)) * 60);
            if (m.group(7) != null) {
                secs = secs.add(new BigDecimal(m.group(7)));
            }
            if (m.group(1) != null) {
                months = -months;
                secs = secs.negate();
            }
            return new DurationValue(months, secs, s, type);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static long num(String s) {
        return s == null ? 0 : Long.parseLong(s);
    }

    public String getStringValue() {
        // The lexical form is returned as parsed, so P12M stays P12M; Saxon instead returns a
        // canonical form built from the months and seconds, giving P1Y for the same value.
        return lexical;
    }

    /** Equal when months and seconds are equal (P1Y = P12M) */
    public Comparable getSchemaComparable() {
        return new Key(months, NumericValue.normalize(seconds));
    }

    /** The comparison key of a duration */
    private static class Key implements Comparable {
        private long months;
        private BigDecimal seconds;

        Key(long months, BigDecimal seconds) {
            this.months = months;
            this.seconds = seconds;
        }

        public boolean equals(Object other) {
            return other instanceof Key && ((Key)other).months == months && ((Key)other).seconds.equals(seconds);
        }

        public int hashCode() {
            return (int)months ^ seconds.hashCode();
        }

        public int compareTo(Object other) {
            Key k = (Key)other;
            if (months == k.months) {
                return seconds.compareTo(k.seconds);
            }
            if (seconds.compareTo(k.seconds) == 0) {
                return months < k.months ? -1 : 1;
            }
            BigDecimal a = MONTH.multiply(BigDecimal.valueOf(months)).add(seconds);
            BigDecimal b = MONTH.multiply(BigDecimal.valueOf(k.months)).add(k.seconds);
            return a.compareTo(b);
        }
    }
}
