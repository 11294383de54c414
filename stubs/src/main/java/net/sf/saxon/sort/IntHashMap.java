/* Part of the engine stand-in: a map from ints to objects. */
package net.sf.saxon.sort;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * A map whose keys are ints. It iterates in insertion order, so the same schema gives the same
 * lists in messages whatever name codes its names got.
 */
public class IntHashMap {

    private LinkedHashMap map;

    public IntHashMap() {
        map = new LinkedHashMap();
    }

    public IntHashMap(int capacity) {
        map = new LinkedHashMap(capacity);
    }

    /** Get the value for a key, or null */
    public Object get(int key) {
        return map.get(Integer.valueOf(key));
    }

    /** Set the value for a key; returns the previous value or null */
    public Object put(int key, Object value) {
        return map.put(Integer.valueOf(key), value);
    }

    public Object remove(int key) {
        return map.remove(Integer.valueOf(key));
    }

    public boolean containsKey(int key) {
        return map.containsKey(Integer.valueOf(key));
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public IntIterator keyIterator() {
        return new IteratorOverInts(map.keySet().iterator());
    }

    public Iterator valueIterator() {
        return map.values().iterator();
    }

    /** An IntIterator over an Iterator of Integers */
    static class IteratorOverInts implements IntIterator {

        private Iterator base;

        IteratorOverInts(Iterator base) {
            this.base = base;
        }

        public boolean hasNext() {
            return base.hasNext();
        }

        public int next() {
            return ((Integer)base.next()).intValue();
        }
    }
}
