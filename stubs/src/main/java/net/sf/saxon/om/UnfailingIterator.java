/* Part of the engine stand-in: a sequence iterator that throws no checked exceptions. */
package net.sf.saxon.om;

/**
 * A SequenceIterator whose next() and getAnother() never fail.
 */
public interface UnfailingIterator extends SequenceIterator {

    Item next();

    SequenceIterator getAnother();
}
