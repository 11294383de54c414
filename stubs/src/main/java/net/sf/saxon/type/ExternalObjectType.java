/* Part of the engine stand-in: the item type of a wrapped Java object. */
package net.sf.saxon.type;

import net.sf.saxon.Configuration;

/**
 * The type of an external (Java) object held in an ObjectValue.
 */
public class ExternalObjectType implements ItemType {

    private Class javaClass;
    /**
     * This stub ignores the configuration, which Saxon's class keeps.
     */
    public ExternalObjectType(Class javaClass, Configuration config) {
        this.javaClass = javaClass;
    }

    public Class getJavaClass() {
        return javaClass;
    }

    public ItemType getPrimitiveItemType() {
        return this;
    }

    public int getPrimitiveType() {
        return BuiltInAtomicType.ANY_ATOMIC.getFingerprint();
    }

    public String toString() {
        return "java-type:" + javaClass.getName();
    }
}
