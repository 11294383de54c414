/* Part of the engine stand-in: an iterator over a sequence of items. */
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

/**
 * An iterator over a sequence of items. next() returns null at the end.
 */
public interface SequenceIterator {

    int GROUNDED = 1;
    int LAST_POSITION_FINDER = 2;
    int LOOKAHEAD = 4;

    /** Get the next item, or null at the end */
    Item next() throws XPathException;

    /** Get the item last returned by next() */
    Item current();

    /** Get the position (1-based) of the current item; 0 before the first, -1 after the end */
    int position();

    /** Release resources; the iterator is not used again */
    void close();

    /** Get a new iterator over the same sequence, positioned at the start */
    SequenceIterator getAnother() throws XPathException;

    /** Get properties of the iterator (a combination of GROUNDED, LAST_POSITION_FINDER, LOOKAHEAD) */
    int getProperty();
}
