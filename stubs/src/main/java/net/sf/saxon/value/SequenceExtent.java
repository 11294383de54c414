/* Part of the engine stand-in: a sequence of items held in an array. */
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.UnfailingIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A sequence held in memory.
 */
public final class SequenceExtent extends Value implements GroundedValue {

    private Item[] items;

    public SequenceExtent(Item[] items) {
        this.items = items;
    }

    /** A sequence of the items in a list */
    public SequenceExtent(List list) {
        items = (Item[])list.toArray(new Item[list.size()]);
    }

    /** A sequence of the items that an iterator delivers */
    public SequenceExtent(SequenceIterator iter) throws XPathException {
        List list = new ArrayList();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            list.add(item);
        }
        items = (Item[])list.toArray(new Item[list.size()]);
    }

    /**
     * Read an iterator into memory: empty gives EmptySequence, one atomic value gives that value,
     * anything else a SequenceExtent
     */
    public static ValueRepresentation makeSequenceExtent(SequenceIterator iter) throws XPathException {
        SequenceExtent e = new SequenceExtent(iter);
        if (e.items.length == 0) {
            return EmptySequence.getInstance();
        } else if (e.items.length == 1 && e.items[0] instanceof AtomicValue) {
            return e.items[0];
        }
        return e;
    }

    public SequenceIterator iterate() {
        return new ArrayIterator(items);
    }

    public Item itemAt(int n) {
        return n >= 0 && n < items.length ? items[n] : null;
    }

    public int getLength() {
        return items.length;
    }

    /** The type label of the items if they are atomic values of one type, else xs:anyAtomicType or item() */
    public ItemType getItemType(TypeHierarchy th) {
        ItemType t = null;
        for (int i = 0; i < items.length; i++) {
            if (!(items[i] instanceof AtomicValue)) {
                // Any item that is not atomic gives item() here, whereas Saxon works out a common
                // supertype, so a sequence made only of nodes gets node().
                return AnyItemType.getInstance();
            }
            ItemType ti = ((AtomicValue)items[i]).getItemType(th);
            // Two different atomic types fall back to xs:anyAtomicType here; Saxon instead takes
            // their nearest common supertype, so xs:integer mixed with xs:decimal gives
            // xs:decimal.
            t = (t == null || t == ti ? ti : BuiltInAtomicType.ANY_ATOMIC);
        }
        return t == null ? AnyItemType.getInstance() : t;
    }

    /** Iterator over an array of items */
    private static class ArrayIterator implements UnfailingIterator {
        private Item[] items;
        private int position = 0;

        ArrayIterator(Item[] items) {
            this.items = items;
        }

        public Item next() {
            if (position < items.length) {
                return items[position++];
            }
            position = items.length + 1;
            return null;
        }

        public Item current() {
            return position > 0 && position <= items.length ? items[position - 1] : null;
        }

        public int position() {
            return position > items.length ? -1 : position;
        }

        public void close() {
        }

        public SequenceIterator getAnother() {
            return new ArrayIterator(items);
        }

        public int getProperty() {
            return GROUNDED | LAST_POSITION_FINDER;
        }
    }
}
