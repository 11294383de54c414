/* Part of the engine stand-in: an xs:boolean value. */
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * xs:boolean.
 */
public final class BooleanValue extends AtomicValue {

    public static final BooleanValue TRUE = new BooleanValue(true);
    public static final BooleanValue FALSE = new BooleanValue(false);

    private final boolean value;

    private BooleanValue(boolean value) {
        this.value = value;
        typeLabel = BuiltInAtomicType.BOOLEAN;
    }

    public static BooleanValue get(boolean value) {
        return value ? TRUE : FALSE;
    }

    public boolean getBooleanValue() {
        return value;
    }

    public String getStringValue() {
        return value ? "true" : "false";
    }

    public Comparable getSchemaComparable() {
        return Boolean.valueOf(value);
    }
}
