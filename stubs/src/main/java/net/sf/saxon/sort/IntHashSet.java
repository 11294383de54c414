/* Part of the engine stand-in: a hash set of ints. */
package net.sf.saxon.sort;

import java.util.HashSet;

/**
 * A set of ints held in a hash set.
 */
public class IntHashSet implements IntSet {

    private HashSet set;

    public IntHashSet() {
        set = new HashSet();
    }

    public IntHashSet(int capacity) {
        set = new HashSet(capacity);
    }

    public boolean add(int value) {
        return set.add(Integer.valueOf(value));
    }

    public boolean contains(int value) {
        return set.contains(Integer.valueOf(value));
    }

    public boolean remove(int value) {
        return set.remove(Integer.valueOf(value));
    }

    public int size() {
        return set.size();
    }

    public boolean isEmpty() {
        return set.isEmpty();
    }

    public void clear() {
        set.clear();
    }

    public IntIterator iterator() {
        return new IntHashMap.IteratorOverInts(set.iterator());
    }
}
