/* Part of the engine stand-in: a date/time value (xs:dateTime, xs:date, xs:time, xs:gYear ...). */
package net.sf.saxon.value;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * A value of one of the seven date/time types; fields that the type lacks keep fixed defaults.
 */
public class CalendarValue extends AtomicValue {

    public static final int NO_TIMEZONE = Integer.MIN_VALUE;

    private static final String Y = "(?<y>-?[0-9]{4,})";
    private static final String MO = "(?<mo>[0-9]{2})";
    private static final String D = "(?<d>[0-9]{2})";
    private static final String TM = "(?<h>[0-9]{2}):(?<mi>[0-9]{2}):(?<s>[0-9]{2}(\\.[0-9]+)?)";
    private static final String TZ = "(?<tz>Z|[+-][0-9]{2}:[0-9]{2})?";

    protected int year = 1972;
    protected int month = 1;
    protected int day = 1;
    protected int hour;
    protected int minute;
    protected BigDecimal second = BigDecimal.ZERO;
    protected int tzMinutes = NO_TIMEZONE;
    private String lexical;

    protected CalendarValue() {
    }

    /** Parse a value of the given date/time type (whitespace already collapsed); null if invalid */
    public static CalendarValue makeCalendarValue(String s, BuiltInAtomicType type) {
        BuiltInAtomicType p = type.getPrimitive();
        CalendarValue v = (p == BuiltInAtomicType.DATE ? new DateValue() :
                p == BuiltInAtomicType.DATE_TIME ? new DateTimeValue() : new CalendarValue());
        if (!v.parse(s, type)) {
            return null;
        }
        return v;
    }

    private static String pattern(BuiltInAtomicType p) {
        if (p == BuiltInAtomicType.DATE_TIME) {
            return Y + "-" + MO + "-" + D + "T" + TM + TZ;
        } else if (p == BuiltInAtomicType.DATE) {
            return Y + "-" + MO + "-" + D + TZ;
        } else if (p == BuiltInAtomicType.TIME) {
            return TM + TZ;
        } else if (p == BuiltInAtomicType.G_YEAR_MONTH) {
            return Y + "-" + MO + TZ;
        } else if (p == BuiltInAtomicType.G_YEAR) {
            return Y + TZ;
        } else if (p == BuiltInAtomicType.G_MONTH_DAY) {
            return "--" + MO + "-" + D + TZ;
        } else if (p == BuiltInAtomicType.G_DAY) {
            return "---" + D + TZ;
        } else {
            return "--" + MO + TZ;
        }
    }

    /** Parse a lexical value (trimmed) of the type; FORG0001 if it is not valid */
    void parseOrFail(String s, BuiltInAtomicType type, String what) throws XPathException {
        if (!parse(Whitespace.trimWhitespace(s).toString(), type)) {
            throw new XPathException("Invalid " + what + " " + s, "FORG0001");
        }
    }

    /** Read the fields from a lexical value; false if it is not valid for the type */
    protected boolean parse(String s, BuiltInAtomicType type) {
        typeLabel = type;
        lexical = s;
        String pat = pattern(type.getPrimitive());
        Matcher m = Pattern.compile(pat).matcher(s);
        if (!m.matches()) {
            return false;
        }
        try {
            boolean leapDefault = true;
            if (pat.indexOf("?<y>") >= 0) {
                String ys = m.group("y");
                String digits = ys.startsWith("-") ? ys.substring(1) : ys;
                if (digits.length() > 4 && digits.charAt(0) == '0') {
                    return false;
                }
                year = Integer.parseInt(ys);
                if (year == 0) {
                    return false;
                }
                leapDefault = false;
            }
            if (pat.indexOf("?<mo>") >= 0) {
                month = Integer.parseInt(m.group("mo"));
                if (month < 1 || month > 12) {
                    return false;
                }
            }
            if (pat.indexOf("?<d>") >= 0) {
                day = Integer.parseInt(m.group("d"));
                int max = LocalDate.of(leapDefault ? 2000 : isoYear(), month, 1).lengthOfMonth();
                if (pat.indexOf("?<mo>") < 0) {
                    max = 31;
                }
                if (day < 1 || day > max) {
                    return false;
                }
            }
            if (pat.indexOf("?<h>") >= 0) {
                hour = Integer.parseInt(m.group("h"));
                minute = Integer.parseInt(m.group("mi"));
                second = new BigDecimal(m.group("s"));
                // Hour 24 is accepted here only as 24:00:00 and kept as hour 24 in the fields and
                // the lexical form; Saxon instead turns such a value into 00:00:00 of the
                // following day.
                if (minute > 59 || second.compareTo(BigDecimal.valueOf(60)) >= 0 || hour > 24 ||
                        (hour == 24 && (minute != 0 || second.signum() != 0))) {
                    return false;
                }
            }
            String tz = m.group("tz");
            if (tz != null) {
                if (tz.equals("Z")) {
                    tzMinutes = 0;
                } else {
                    int h = Integer.parseInt(tz.substring(1, 3));
                    int mi = Integer.parseInt(tz.substring(4, 6));
                    if (h > 14 || mi > 59 || (h == 14 && mi != 0)) {
                        return false;
                    }
                    tzMinutes = (tz.charAt(0) == '-' ? -1 : 1) * (h * 60 + mi);
                }
            } else if (type == BuiltInAtomicType.DATE_TIME_STAMP) {
                return false;
            }
        } catch (RuntimeException e) {
            return false;
        }
        return true;
    }

    /** The year as ISO counts it (1 BCE is year 0) */
    private int isoYear() {
        return year < 0 ? year + 1 : year;
    }

    /**
     * The string is the lexical form exactly as parsed, so 2031-12-31T10:00:00+00:00 comes back
     * unchanged; Saxon instead builds a canonical form, writing a zero offset as Z and dropping
     * trailing zeros of fractional seconds.
     */
    public String getStringValue() {
        return lexical;
    }

    /** The value as a calendar (UTC when it has no timezone) */
    public GregorianCalendar getCalendar() {
        TimeZone zone = TimeZone.getTimeZone("GMT");
        if (tzMinutes != NO_TIMEZONE) {
            zone.setRawOffset(tzMinutes * 60000);
        }
        GregorianCalendar cal = new GregorianCalendar(zone);
        cal.clear();
        cal.set(Math.abs(year), month - 1, day, hour, minute, second.intValue());
        if (year < 0) {
            cal.set(GregorianCalendar.ERA, GregorianCalendar.BC);
        }
        cal.set(GregorianCalendar.MILLISECOND, second.subtract(BigDecimal.valueOf(second.intValue()))
                .movePointRight(3).intValue());
        return cal;
    }

    /** Ordered by the point in time (values without a timezone taken as UTC) */
    public Comparable getSchemaComparable() {
        long days = LocalDate.of(isoYear(), month, day).toEpochDay();
        BigDecimal secs = BigDecimal.valueOf(days * 86400L + hour * 3600L + minute * 60L -
                (tzMinutes == NO_TIMEZONE ? 0 : tzMinutes * 60L)).add(second);
        return new Key(getPrimitiveType().getFingerprint(), tzMinutes != NO_TIMEZONE, NumericValue.normalize(secs));
    }

    /** The comparison key of a date/time value */
    private static class Key implements Comparable {
        private int type;
        private boolean hasTimezone;
        private BigDecimal seconds;

        Key(int type, boolean hasTimezone, BigDecimal seconds) {
            this.type = type;
            this.hasTimezone = hasTimezone;
            this.seconds = seconds;
        }

        public boolean equals(Object other) {
            return other instanceof Key && ((Key)other).type == type &&
                    ((Key)other).hasTimezone == hasTimezone && ((Key)other).seconds.equals(seconds);
        }

        public int hashCode() {
            return type ^ seconds.hashCode() ^ (hasTimezone ? 1 : 0);
        }

        public int compareTo(Object other) {
            Key k = (Key)other;
            int c = seconds.compareTo(k.seconds);
            return c != 0 ? c : (hasTimezone == k.hasTimezone ? 0 : (hasTimezone ? 1 : -1));
        }
    }
}
