/* Part of the engine stand-in: an atomic value that wraps a Java object. */
package net.sf.saxon.value;

import net.sf.saxon.type.BuiltInAtomicType;

/**
 * An external object held as an item.
 */
public class ObjectValue extends AtomicValue {

    private Object value;

    public ObjectValue(Object object) {
        this.value = object;
        typeLabel = BuiltInAtomicType.ANY_ATOMIC;
    }

    public Object getObject() {
        return value;
    }

    public String getStringValue() {
        return value == null ? "" : value.toString();
    }

    public Comparable getSchemaComparable() {
        return getStringValue();
    }
}
