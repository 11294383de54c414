/* Part of the engine stand-in: the built-in atomic types of XML Schema, with their lexical checks and typed values. */
package net.sf.saxon.type;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.regex.Pattern;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BinaryValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.CalendarValue;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.DurationValue;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Whitespace;

/**
 * A built-in atomic type: xs:string, xs:integer, xs:date, ... plus xs:untypedAtomic and xs:anyAtomicType.
 */
public final class BuiltInAtomicType extends BuiltInType implements AtomicType {

    private static final BuiltInAtomicType[] byFingerprint = new BuiltInAtomicType[1024];

    private final BuiltInAtomicType base;
    private final int whitespace;
    private BigInteger min;
    private BigInteger max;

    public static final BuiltInAtomicType ANY_ATOMIC = make(StandardNames.XS_ANY_ATOMIC_TYPE, null, Whitespace.PRESERVE);
    public static final BuiltInAtomicType UNTYPED_ATOMIC = make(StandardNames.XS_UNTYPED_ATOMIC, ANY_ATOMIC, Whitespace.PRESERVE);
    public static final BuiltInAtomicType NUMERIC = make(StandardNames.XS_NUMERIC, ANY_ATOMIC, Whitespace.COLLAPSE);

    public static final BuiltInAtomicType STRING = make(StandardNames.XS_STRING, ANY_ATOMIC, Whitespace.PRESERVE);
    public static final BuiltInAtomicType BOOLEAN = make(StandardNames.XS_BOOLEAN, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType DECIMAL = make(StandardNames.XS_DECIMAL, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType FLOAT = make(StandardNames.XS_FLOAT, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType DOUBLE = make(StandardNames.XS_DOUBLE, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType DURATION = make(StandardNames.XS_DURATION, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType DATE_TIME = make(StandardNames.XS_DATE_TIME, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType TIME = make(StandardNames.XS_TIME, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType DATE = make(StandardNames.XS_DATE, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType G_YEAR_MONTH = make(StandardNames.XS_G_YEAR_MONTH, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType G_YEAR = make(StandardNames.XS_G_YEAR, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType G_MONTH_DAY = make(StandardNames.XS_G_MONTH_DAY, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType G_DAY = make(StandardNames.XS_G_DAY, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType G_MONTH = make(StandardNames.XS_G_MONTH, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType HEX_BINARY = make(StandardNames.XS_HEX_BINARY, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType BASE64_BINARY = make(StandardNames.XS_BASE64_BINARY, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType ANY_URI = make(StandardNames.XS_ANY_URI, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType QNAME = make(StandardNames.XS_QNAME, ANY_ATOMIC, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType NOTATION = make(StandardNames.XS_NOTATION, ANY_ATOMIC, Whitespace.COLLAPSE);

    public static final BuiltInAtomicType DAY_TIME_DURATION = make(StandardNames.XS_DAY_TIME_DURATION, DURATION, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType YEAR_MONTH_DURATION = make(StandardNames.XS_YEAR_MONTH_DURATION, DURATION, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType DATE_TIME_STAMP = make(StandardNames.XS_DATE_TIME_STAMP, DATE_TIME, Whitespace.COLLAPSE);

    public static final BuiltInAtomicType INTEGER = make(StandardNames.XS_INTEGER, DECIMAL, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType NON_POSITIVE_INTEGER = range(StandardNames.XS_NON_POSITIVE_INTEGER, INTEGER, null, "0");
    public static final BuiltInAtomicType NEGATIVE_INTEGER = range(StandardNames.XS_NEGATIVE_INTEGER, NON_POSITIVE_INTEGER, null, "-1");
    public static final BuiltInAtomicType LONG = range(StandardNames.XS_LONG, INTEGER, "-9223372036854775808", "9223372036854775807");
    public static final BuiltInAtomicType INT = range(StandardNames.XS_INT, LONG, "-2147483648", "2147483647");
    public static final BuiltInAtomicType SHORT = range(StandardNames.XS_SHORT, INT, "-32768", "32767");
    public static final BuiltInAtomicType BYTE = range(StandardNames.XS_BYTE, SHORT, "-128", "127");
    public static final BuiltInAtomicType NON_NEGATIVE_INTEGER = range(StandardNames.XS_NON_NEGATIVE_INTEGER, INTEGER, "0", null);
    public static final BuiltInAtomicType POSITIVE_INTEGER = range(StandardNames.XS_POSITIVE_INTEGER, NON_NEGATIVE_INTEGER, "1", null);
    public static final BuiltInAtomicType UNSIGNED_LONG = range(StandardNames.XS_UNSIGNED_LONG, NON_NEGATIVE_INTEGER, "0", "18446744073709551615");
    public static final BuiltInAtomicType UNSIGNED_INT = range(StandardNames.XS_UNSIGNED_INT, UNSIGNED_LONG, "0", "4294967295");
    public static final BuiltInAtomicType UNSIGNED_SHORT = range(StandardNames.XS_UNSIGNED_SHORT, UNSIGNED_INT, "0", "65535");
    public static final BuiltInAtomicType UNSIGNED_BYTE = range(StandardNames.XS_UNSIGNED_BYTE, UNSIGNED_SHORT, "0", "255");

    public static final BuiltInAtomicType NORMALIZED_STRING = make(StandardNames.XS_NORMALIZED_STRING, STRING, Whitespace.REPLACE);
    public static final BuiltInAtomicType TOKEN = make(StandardNames.XS_TOKEN, NORMALIZED_STRING, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType LANGUAGE = make(StandardNames.XS_LANGUAGE, TOKEN, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType NMTOKEN = make(StandardNames.XS_NMTOKEN, TOKEN, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType NAME = make(StandardNames.XS_NAME, TOKEN, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType NCNAME = make(StandardNames.XS_NCNAME, NAME, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType ID = make(StandardNames.XS_ID, NCNAME, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType IDREF = make(StandardNames.XS_IDREF, NCNAME, Whitespace.COLLAPSE);
    public static final BuiltInAtomicType ENTITY = make(StandardNames.XS_ENTITY, NCNAME, Whitespace.COLLAPSE);

    private static final Pattern LANGUAGE_PATTERN = Pattern.compile("[a-zA-Z]{1,8}(-[a-zA-Z0-9]{1,8})*");
    private static final Pattern DECIMAL_PATTERN = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)");
    private static final Pattern INTEGER_PATTERN = Pattern.compile("[+-]?[0-9]+");
    private static final Pattern DOUBLE_PATTERN = Pattern.compile("[+-]?([0-9]+(\\.[0-9]*)?|\\.[0-9]+)([eE][+-]?[0-9]+)?");

    private BuiltInAtomicType(int fingerprint, BuiltInAtomicType base, int whitespace) {
        super(fingerprint);
        this.base = base;
        this.whitespace = whitespace;
    }

    private static BuiltInAtomicType make(int fingerprint, BuiltInAtomicType base, int whitespace) {
        BuiltInAtomicType t = new BuiltInAtomicType(fingerprint, base, whitespace);
        byFingerprint[fingerprint] = t;
        return t;
    }

    private static BuiltInAtomicType range(int fingerprint, BuiltInAtomicType base, String min, String max) {
        BuiltInAtomicType t = make(fingerprint, base, Whitespace.COLLAPSE);
        t.min = (min == null ? base.min : new BigInteger(min));
        t.max = (max == null ? base.max : new BigInteger(max));
        return t;
    }

    /** The built-in atomic type with the given fingerprint, or null */
    public static BuiltInAtomicType getType(int fingerprint) {
        fingerprint &= 0xfffff;
        return fingerprint < 1024 ? byFingerprint[fingerprint] : null;
    }

    /**
     * Check that an expression can deliver content of a given simple type. Static analysis of
     * queries and stylesheets is not part of the stand-in.
     */
    public static void analyzeContentExpression(SimpleType simpleType, Expression expression,
                                                StaticContext env, int kind) throws XPathException {
        // This always throws UnsupportedOperationException, so every caller that analyzes a
        // content expression fails here. Saxon instead compares the expression's static type with
        // the simple type and raises an XPathException only when the expression can never deliver
        // a value of that type.
        throw new UnsupportedOperationException("The engine stand-in does not analyze query or stylesheet expressions");
    }

    /** The base type: xs:anySimpleType for xs:anyAtomicType */
    public SchemaType getBaseType() {
        return base == null ? (SchemaType)AnySimpleType.getInstance() : base;
    }

    public boolean isListType() {
        return false;
    }

    public AtomicType getCommonAtomicType() {
        return this;
    }

    public boolean isNamespaceSensitive() {
        BuiltInAtomicType p = getPrimitive();
        return p == QNAME || p == NOTATION;
    }

    /** The whitespace action of this type (Whitespace.PRESERVE, REPLACE or COLLAPSE) */
    public int getWhitespaceAction() {
        return whitespace;
    }

    /** The primitive type: the ancestor just below xs:anyAtomicType (itself for the abstract types) */
    public BuiltInAtomicType getPrimitive() {
        BuiltInAtomicType t = this;
        while (t.base != null && t.base != ANY_ATOMIC) {
            t = t.base;
        }
        return t;
    }

    public ItemType getPrimitiveItemType() {
        return getPrimitive();
    }

    public int getPrimitiveType() {
        // The walk in getPrimitive stops just below xs:anyAtomicType, so xs:integer and its
        // subtypes report xs:decimal here. Saxon treats xs:integer as a primitive type and reports
        // it for these types.
        return getPrimitive().fingerprint;
    }

    /** True for xs:decimal, xs:integer, xs:float, xs:double and the abstract numeric type */
    public boolean isPrimitiveNumeric() {
        return this == DECIMAL || this == INTEGER || this == FLOAT || this == DOUBLE || this == NUMERIC;
    }

    /** True if this type is the given type or is derived from it */
    public boolean isSubTypeOf(BuiltInAtomicType type) {
        for (BuiltInAtomicType t = this; t != null; t = t.base) {
            if (t == type) {
                return true;
            }
        }
        return false;
    }

    public ValidationFailure validateContent(CharSequence value, NamespaceResolver nsResolver,
                                             NameChecker nameChecker) {
        ConversionResult r = makeValue(value, nsResolver, nameChecker);
        return r instanceof ValidationFailure ? (ValidationFailure)r : null;
    }

    public SequenceIterator getTypedValue(CharSequence value, NamespaceResolver resolver, NameChecker nameChecker)
            throws ValidationException {
        return SingletonIterator.makeIterator(makeValue(value, resolver, nameChecker).asAtomic());
    }

    /**
     * Make a typed value of this type from a lexical value: whitespace is normalized first.
     * @return the AtomicValue, or a ValidationFailure saying why the value is not valid
     */
    public ConversionResult makeValue(CharSequence value, NamespaceResolver resolver, NameChecker checker) {
        if (checker == null) {
            checker = NameChecker.getInstance();
        }
        String s = Whitespace.applyWhitespaceNormalization(whitespace, value).toString();
        BuiltInAtomicType p = getPrimitive();
        AtomicValue v = null;
        if (p == STRING) {
            if (checkString(s, checker)) {
                v = new StringValue(s, this);
            }
        } else if (p == UNTYPED_ATOMIC || p == ANY_ATOMIC) {
            v = new UntypedAtomicValue(s);
        } else if (p == BOOLEAN) {
            if (s.equals("true") || s.equals("1")) {
                v = BooleanValue.get(true);
            } else if (s.equals("false") || s.equals("0")) {
                v = BooleanValue.get(false);
            }
        } else if (p == DECIMAL) {
            v = makeDecimal(s);
            if (v == null && isSubTypeOf(INTEGER) && INTEGER_PATTERN.matcher(s).matches()) {
                return new ValidationFailure("Value " + quote(s) + " is outside the range of " + getDisplayName());
            }
        } else if (p == FLOAT || p == DOUBLE) {
            v = makeDouble(s);
        } else if (p == DURATION) {
            v = DurationValue.makeDuration(s, this);
        } else if (p == DATE_TIME || p == DATE || p == TIME || p == G_YEAR_MONTH || p == G_YEAR ||
                p == G_MONTH_DAY || p == G_DAY || p == G_MONTH) {
            v = CalendarValue.makeCalendarValue(s, this);
        } else if (p == HEX_BINARY || p == BASE64_BINARY) {
            v = BinaryValue.makeBinaryValue(s, this);
        } else if (p == ANY_URI) {
            // An xs:anyURI value is made as a StringValue labelled with the anyURI type here,
            // whereas Saxon makes an AnyURIValue.
            v = new StringValue(s, this);
        } else if (p == QNAME || p == NOTATION) {
            // xs:NOTATION values also come out of makeQName as a QNameValue here, whereas Saxon
            // makes a NotationValue for them.
            return makeQName(s, resolver, checker);
        }
        if (v == null) {
            ValidationFailure f = new ValidationFailure("Value " + quote(s) + " is not a valid " + getDisplayName());
            f.setConstraintReference(2, "cvc-datatype-valid", "1");
            f.setErrorCode("FORG0001");
            return f;
        }
        return v;
    }

    private static String quote(String s) {
        return "'" + (s.length() > 30 ? s.substring(0, 30) + "..." : s) + "'";
    }

    private boolean checkString(String s, NameChecker checker) {
        if (isSubTypeOf(NCNAME)) {
            return checker.isValidNCName(s);
        } else if (this == NAME) {
            return checkName(s, checker, true);
        } else if (this == NMTOKEN) {
            return checkName(s, checker, false);
        } else if (this == LANGUAGE) {
            return LANGUAGE_PATTERN.matcher(s).matches();
        }
        return true;
    }

    private static boolean checkName(String s, NameChecker checker, boolean name) {
        if (s.length() == 0) {
            return false;
        }
        for (int i = 0; i < s.length(); ) {
            int c = s.codePointAt(i);
            boolean ok = c == ':' || (i == 0 && name ? checker.isNCNameStartChar(c) : checker.isNCNameChar(c));
            if (!ok) {
                return false;
            }
            i += Character.charCount(c);
        }
        return true;
    }

    private AtomicValue makeDecimal(String s) {
        if (isSubTypeOf(INTEGER)) {
            if (!INTEGER_PATTERN.matcher(s).matches()) {
                return null;
            }
            BigInteger b = new BigInteger(s.startsWith("+") ? s.substring(1) : s);
            if ((min != null && b.compareTo(min) < 0) || (max != null && b.compareTo(max) > 0)) {
                return null;
            }
            return IntegerValue.makeIntegerValue(b, this);
        }
        if (!DECIMAL_PATTERN.matcher(s).matches()) {
            return null;
        }
        return new DecimalValue(new BigDecimal(s.startsWith("+") ? s.substring(1) : s), this);
    }

    private AtomicValue makeDouble(String s) {
        double d;
        if (s.equals("INF") || s.equals("+INF")) {
            d = Double.POSITIVE_INFINITY;
        } else if (s.equals("-INF")) {
            d = Double.NEGATIVE_INFINITY;
        } else if (s.equals("NaN")) {
            d = Double.NaN;
        } else if (DOUBLE_PATTERN.matcher(s).matches()) {
            d = Double.parseDouble(s);
        } else {
            return null;
        }
        if (getPrimitive() == FLOAT) {
            d = (float)d;
        }
        // An xs:float result is a DoubleValue that holds the float-rounded number with the float
        // type label, whereas Saxon represents xs:float values as a FloatValue.
        return new DoubleValue(d, this);
    }

    private ConversionResult makeQName(String s, NamespaceResolver resolver, NameChecker checker) {
        if (!checker.isQName(s)) {
            ValidationFailure f = new ValidationFailure("Value " + quote(s) + " is not a valid " + getDisplayName() +
                    ": it is not a lexical QName");
            f.setConstraintReference(2, "cvc-datatype-valid", "1");
            f.setErrorCode("FORG0001");
            return f;
        }
        int colon = s.indexOf(':');
        String prefix = colon < 0 ? "" : s.substring(0, colon);
        String local = s.substring(colon + 1);
        String uri = null;
        if (resolver != null) {
            uri = resolver.getURIForPrefix(prefix, true);
        }
        if (uri == null && prefix.length() == 0) {
            uri = "";
        }
        if (uri == null) {
            ValidationFailure f = new ValidationFailure("Namespace prefix " + quote(prefix) + " has not been declared");
            f.setConstraintReference(2, "cvc-datatype-valid", "1");
            f.setErrorCode("FONS0004");
            return f;
        }
        return new QNameValue(prefix, uri, local, this);
    }

    /** Test whether an item is an atomic value labelled with this type or a subtype of it */
    public boolean matchesItem(net.sf.saxon.om.Item item, boolean allowURIPromotion, net.sf.saxon.Configuration config) {
        // allowURIPromotion and config are ignored, and only values labelled with a built-in
        // atomic type can match. Saxon also checks other labels through the type hierarchy, and it
        // accepts an xs:anyURI value for xs:string when promotion is allowed.
        return item instanceof AtomicValue && ((AtomicValue)item).getTypeLabel() instanceof BuiltInAtomicType &&
                ((BuiltInAtomicType)((AtomicValue)item).getTypeLabel()).isSubTypeOf(this);
    }
}
