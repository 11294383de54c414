/* Part of the engine stand-in: an iterator over ints. */
package net.sf.saxon.sort;

/**
 * An iterator over a sequence of ints.
 */
public interface IntIterator {

    boolean hasNext();

    int next();
}
