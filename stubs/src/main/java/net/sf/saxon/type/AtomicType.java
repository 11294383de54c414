/* Part of the engine stand-in: an atomic type. */
package net.sf.saxon.type;

/**
 * An atomic simple type, which is also an item type.
 */
public interface AtomicType extends SimpleType, ItemType {
}
