/* Part of the engine stand-in: the type of an item (node test, atomic type, item()). */
package net.sf.saxon.type;

/**
 * The type of a single item.
 */
public interface ItemType {

    /** The primitive item type (for an atomic type, the primitive atomic type) */
    ItemType getPrimitiveItemType();

    /** The fingerprint of the primitive type (or the node kind for a node test; 88 for item()) */
    int getPrimitiveType();
}
