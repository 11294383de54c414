/* Part of the engine stand-in: the item type item(). */
package net.sf.saxon.type;

/**
 * item(): matches any node or atomic value.
 */
public final class AnyItemType implements ItemType {

    private static final AnyItemType INSTANCE = new AnyItemType();

    private AnyItemType() {
    }

    public static AnyItemType getInstance() {
        return INSTANCE;
    }

    public ItemType getPrimitiveItemType() {
        return this;
    }

    public int getPrimitiveType() {
        return Type.ITEM;
    }

    /** Every item matches item() */
    public boolean matchesItem(net.sf.saxon.om.Item item, boolean allowURIPromotion, net.sf.saxon.Configuration config) {
        return true;
    }

    public String toString() {
        return "item()";
    }
}
