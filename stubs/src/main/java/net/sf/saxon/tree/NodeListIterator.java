/* Part of the engine stand-in: an iterator over a list of nodes (the linked tree's axes). */
package net.sf.saxon.tree;

import java.util.List;

import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * Iterates over a list of nodes collected for an axis.
 */
public class NodeListIterator implements AxisIterator {

    private List list;
    private int position = 0;

    public NodeListIterator(List list) {
        this.list = list;
    }

    public Item next() {
        if (position >= 0 && position < list.size()) {
            return (Item)list.get(position++);
        }
        position = -1;
        return null;
    }

    public Item current() {
        return position > 0 ? (Item)list.get(position - 1) : null;
    }

    public int position() {
        return position;
    }

    public void close() {
    }

    public SequenceIterator getAnother() {
        return new NodeListIterator(list);
    }

    public int getProperty() {
        return GROUNDED | LAST_POSITION_FINDER;
    }

    /** Get the number of items */
    public int getLength() {
        return list.size();
    }
}
