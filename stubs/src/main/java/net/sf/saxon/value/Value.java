/* Part of the engine stand-in: a sequence of items held as a value. */
package net.sf.saxon.value;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * A value: a sequence of zero or more items.
 */
public abstract class Value implements ValueRepresentation {

    protected Value() {
    }

    /** Iterate over the items of the value */
    public abstract SequenceIterator iterate() throws XPathException;

    /** The n'th item (from 0), or null */
    public Item itemAt(int n) throws XPathException {
        if (n < 0) {
            return null;
        }
        SequenceIterator iter = iterate();
        for (int i = 0; ; i++) {
            Item item = iter.next();
            if (item == null || i == n) {
                return item;
            }
        }
    }

    /** The number of items */
    public int getLength() throws XPathException {
        SequenceIterator iter = iterate();
        int n = 0;
        while (iter.next() != null) {
            n++;
        }
        return n;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return AnyItemType.getInstance();
    }

    /** The string values of the items, separated by spaces */
    public String getStringValue() throws XPathException {
        StringBuffer sb = new StringBuffer();
        SequenceIterator iter = iterate();
        for (Item item = iter.next(); item != null; item = iter.next()) {
            if (sb.length() != 0) {
                sb.append(' ');
            }
            sb.append(item.getStringValueCS());
        }
        return sb.toString();
    }

    public CharSequence getStringValueCS() throws XPathException {
        return getStringValue();
    }

    /** The value itself, with any deferred evaluation done */
    public Value reduce() throws XPathException {
        return this;
    }

    /**
     * A key for comparing values as XML Schema does (enumerations, identity constraints):
     * for one atomic value its own key, for a sequence a list of the keys.
     */
    public Comparable getSchemaComparable() {
        try {
            List keys = new ArrayList();
            SequenceIterator iter = iterate();
            for (Item item = iter.next(); item != null; item = iter.next()) {
                keys.add(item instanceof AtomicValue ? ((AtomicValue)item).getSchemaComparable() : item.getStringValue());
            }
            if (keys.size() == 1) {
                return (Comparable)keys.get(0);
            }
            return new ListKey(keys);
        } catch (XPathException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }

    /** The value as a Value (an item on its own becomes a one-item sequence) */
    public static Value asValue(ValueRepresentation val) {
        if (val == null) {
            return EmptySequence.getInstance();
        } else if (val instanceof Value) {
            return (Value)val;
        } else {
            return new SequenceExtent(new Item[]{(Item)val});
        }
    }

    /** The value as one item, or null if it is empty */
    public static Item asItem(ValueRepresentation val) throws XPathException {
        if (val == null || val instanceof Item) {
            return (Item)val;
        }
        return ((Value)val).itemAt(0);
    }

    /** An iterator over the items of a value */
    public static SequenceIterator asIterator(ValueRepresentation val) throws XPathException {
        if (val == null || val instanceof Item) {
            return SingletonIterator.makeIterator((Item)val);
        }
        return ((Value)val).iterate();
    }

    /** An iterator over the items of a value */
    public static SequenceIterator getIterator(ValueRepresentation val) throws XPathException {
        return asIterator(val);
    }

    /** The comparison key of a sequence of several values */
    private static class ListKey implements Comparable {
        private List keys;

        ListKey(List keys) {
            this.keys = keys;
        }

        public boolean equals(Object other) {
            return other instanceof ListKey && keys.equals(((ListKey)other).keys);
        }

        public int hashCode() {
            return keys.hashCode();
        }

        public int compareTo(Object other) {
            List k2 = ((ListKey)other).keys;
            for (int i = 0; i < keys.size() && i < k2.size(); i++) {
                int c = ((Comparable)keys.get(i)).compareTo(k2.get(i));
                if (c != 0) {
                    return c;
                }
            }
            return keys.size() - k2.size();
        }
    }
}
