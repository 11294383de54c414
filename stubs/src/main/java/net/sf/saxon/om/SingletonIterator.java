/* Part of the engine stand-in: an iterator over zero or one item. */
package net.sf.saxon.om;

/**
 * An iterator over a single item (or none, if the item is null).
 */
public class SingletonIterator implements AxisIterator {

    private Item item;
    private int position = 0;

    public SingletonIterator(Item item) {
        this.item = item;
    }

    /** Make an iterator over the item, or an empty iterator if it is null */
    public static SingletonIterator makeIterator(Item item) {
        return new SingletonIterator(item);
    }

    public Item next() {
        if (position == 0 && item != null) {
            position = 1;
            return item;
        }
        position = -1;
        return null;
    }

    public Item current() {
        return position == 1 ? item : null;
    }

    /**
     * A null item gives a SingletonIterator with no item here, while the library returns its empty
     * iterator instead.
     */
    public int position() {
        return position;
    }

    public void close() {
    }

    public SequenceIterator getAnother() {
        return new SingletonIterator(item);
    }

    public int getProperty() {
        return GROUNDED | LAST_POSITION_FINDER | LOOKAHEAD;
    }

    /** Get the item (null for an empty sequence) */
    public Item getValue() {
        return item;
    }
}
