/* Part of the engine stand-in: applies a MappingFunction to each item and concatenates the results. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Maps each item of the base sequence to a sequence, and returns the concatenation.
 */
public class MappingIterator implements SequenceIterator {

    SequenceIterator base;
    private MappingFunction action;
    private SequenceIterator results = null;
    private Item current = null;
    private int position = 0;

    public MappingIterator(SequenceIterator base, MappingFunction action) {
        this.base = base;
        this.action = action;
    }

    public Item next() throws XPathException {
        while (true) {
            if (results != null) {
                Item next = results.next();
                if (next != null) {
                    current = next;
                    position++;
                    return next;
                }
                results = null;
            }
            Item nextSource = base.next();
            if (nextSource == null) {
                current = null;
                position = -1;
                return null;
            }
            results = map(nextSource);
        }
    }

    /** The sequence that one item of the base sequence maps to */
    SequenceIterator map(Item item) throws XPathException {
        return action.map(item);
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
        if (results != null) {
            results.close();
        }
        base.close();
    }

    public SequenceIterator getAnother() throws XPathException {
        return new MappingIterator(base.getAnother(), action);
    }

    public int getProperty() {
        return 0;
    }
}
