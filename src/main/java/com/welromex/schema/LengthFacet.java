/*
 * Implements the length facet and serves as the base for minLength and maxLength. It stores one
 * non-negative integer and tests value lengths against it. Subclasses override only getName,
 * testLength and restricts, so parsing, length measurement and the base-type restriction check are
 * shared. lengthOf counts binary values in octets and strings and URIs in code points. For any
 * other type it returns -1, and the facet then accepts the value.
 */
package com.welromex.schema;

import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BinaryValue;
import net.sf.saxon.value.StringValue;

/**
 * The xs:length facet
 */

public class LengthFacet extends Facet {

    /**
     * Protected so the min and max subclasses can compare against it directly.
     */
    protected int value;

    public LengthFacet() {
    }

    public String getName() {
        return LENGTH;
    }

    public String getValue() {
        return "" + value;
    }

    public void setValue(String value) throws SchemaException {
        setIntegerValue(parseLength(value, getName()));
    }

    public void setIntegerValue(int value) {
        this.value = value;
    }

    public int getIntegerValue() {
        return value;
    }

    public boolean testLength(int length) {
        return length == value;
    }

    /**
     * Check that the value restricts the same facet of the base type
     */

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        if (base instanceof UserSimpleType) {
            Facet bf = ((UserSimpleType)base).getFacet(getName());
            // The check runs only when the base is a user-defined type with a facet of the same
            // name; built-in bases are not compared here.
            if (bf instanceof LengthFacet && !restricts(((LengthFacet)bf).value)) {
                throw new SchemaException("The " + getName() + " facet (" + value +
                        ") is not a valid restriction of the " + getName() + " facet of the base type (" +
                        bf.getValue() + ")");
            }
        }
    }

    /**
     * Test whether this value is a valid restriction of the base type's value
     */

    protected boolean restricts(int baseValue) {
        // For length the values must be equal: with a base of 5, a derived 5 passes and a derived
        // 4 is rejected.
        return value == baseValue;
    }

    public boolean testAtomicValue(AtomicValue av) {
        int len = lengthOf(av);
        // A result of -1 means the facet does not apply to this type, so the value is accepted.
        return len < 0 || testLength(len);
    }

    /**
     * The length of an atomic value as the length facets count it (characters for strings
     * and URIs), or -1 if the facets do not apply
     */

    static int lengthOf(AtomicValue av) {
        if (av instanceof BinaryValue) {
            return ((BinaryValue)av).getLengthInOctets();
        }
        BuiltInAtomicType prim = av.getPrimitiveType();
        if (av instanceof StringValue || prim == BuiltInAtomicType.STRING || prim == BuiltInAtomicType.ANY_URI) {
            String s = av.getStringValue();
            // Counts code points rather than chars, so a supplementary character stored as a
            // surrogate pair counts once: a string of 3 chars holding "a" and one such character
            // has length 2.
            return s.codePointCount(0, s.length());
        }
        return -1;
    }

    static int parseLength(String value, String facet) throws SchemaException {
        try {
            // Surrounding whitespace is trimmed, so " 5 " gives 5. Negative values, non-numbers
            // and values too large for an int all end in the same SchemaException.
            int v = Integer.parseInt(value.trim());
            if (v < 0) {
                throw new NumberFormatException();
            }
            return v;
        } catch (NumberFormatException e) {
            throw new SchemaException("The value of the " + facet + " facet must be a non-negative integer");
        }
    }
}
