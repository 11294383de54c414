/* Part of the engine stand-in: a string value (xs:string and the types derived from it, xs:anyURI). */
package net.sf.saxon.value;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * A value of type xs:string or a subtype of it.
 */
public class StringValue extends AtomicValue {

    public static final StringValue EMPTY_STRING = new StringValue("");

    protected CharSequence value;

    public StringValue(CharSequence value) {
        this(value, BuiltInAtomicType.STRING);
    }

    public StringValue(CharSequence value, AtomicType type) {
        this.value = (value == null ? "" : value);
        this.typeLabel = type;
    }

    /** A string value for the given characters (the shared empty string for "") */
    public static StringValue makeStringValue(CharSequence value) {
        if (value == null || value.length() == 0) {
            return EMPTY_STRING;
        }
        return new StringValue(value);
    }

    public String getStringValue() {
        return value.toString();
    }

    public CharSequence getStringValueCS() {
        return value;
    }

    /** Replace the characters (used when a whitespace-normalized form is found) */
    public void setStringValueCS(CharSequence value) {
        this.value = value;
    }

    /** Strings compare under the collation when one is given */
    public Object getXPathComparable(boolean ordered, StringCollator collator, XPathContext context) {
        return collator == null ? getStringValue() : collator.getCollationKey(getStringValue());
    }

    public Comparable getSchemaComparable() {
        return value.toString();
    }
}
