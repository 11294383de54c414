/* Part of the engine stand-in: the items of a sequence from a given position on. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Skips the items of the base before a (1-based) start position.
 */
public class TailIterator implements SequenceIterator {

    private SequenceIterator base;
    private int start;

    private TailIterator(SequenceIterator base, int start) {
        this.base = base;
        this.start = start;
    }

    /** Make an iterator starting at the 1-based position start of the base */
    public static SequenceIterator make(SequenceIterator base, int start) throws XPathException {
        if (start <= 1) {
            return base;
        }
        for (int i = 1; i < start; i++) {
            if (base.next() == null) {
                break;
            }
        }
        return new TailIterator(base, start);
    }

    public Item next() throws XPathException {
        return base.next();
    }

    public Item current() {
        return base.current();
    }

    public int position() {
        int p = base.position();
        return p <= 0 ? p : p - start + 1;
    }

    public void close() {
        base.close();
    }

    public SequenceIterator getAnother() throws XPathException {
        return make(base.getAnother(), start);
    }

    public int getProperty() {
        return 0;
    }
}
