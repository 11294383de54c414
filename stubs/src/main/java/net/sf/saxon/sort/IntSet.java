/* Part of the engine stand-in: a set of ints. */
package net.sf.saxon.sort;

/**
 * A set of ints.
 */
public interface IntSet {

    /** Add a value; returns false if it was already present */
    boolean add(int value);

    boolean contains(int value);

    boolean remove(int value);

    int size();

    IntIterator iterator();
}
