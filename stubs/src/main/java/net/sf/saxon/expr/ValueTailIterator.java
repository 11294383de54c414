/* Part of the engine stand-in: the items of an in-memory value from a given index on. */
package net.sf.saxon.expr;

import net.sf.saxon.om.GroundedValue;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * Iterates over the items of a grounded value, starting at a zero-based index.
 */
public class ValueTailIterator implements SequenceIterator {

    private GroundedValue baseValue;
    private int start;
    private int pos = 0;
    private Item current = null;

    public ValueTailIterator(GroundedValue base, int start) {
        this.baseValue = base;
        this.start = start;
    }

    public Item next() throws XPathException {
        Item item = ((Value)baseValue).itemAt(start + pos);
        if (item == null) {
            pos = -1;
        } else {
            pos++;
        }
        current = item;
        return item;
    }

    public Item current() {
        return current;
    }

    public int position() {
        return pos;
    }

    public void close() {
    }

    public SequenceIterator getAnother() {
        return new ValueTailIterator(baseValue, start);
    }

    public int getProperty() {
        return GROUNDED;
    }
}
