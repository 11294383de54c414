/* Part of the engine stand-in: a hash map from ints to ints. */
package net.sf.saxon.sort;

import java.util.HashMap;

/**
 * A map from ints to ints held in a hash map.
 */
public class IntToIntHashMap implements IntToIntMap {

    private HashMap map;
    private int defaultValue = -1;

    public IntToIntHashMap() {
        map = new HashMap();
    }

    public IntToIntHashMap(int capacity) {
        map = new HashMap(capacity);
    }

    public int get(int key) {
        Integer v = (Integer)map.get(Integer.valueOf(key));
        return v == null ? defaultValue : v.intValue();
    }

    public void put(int key, int value) {
        map.put(Integer.valueOf(key), Integer.valueOf(value));
    }

    public boolean remove(int key) {
        return map.remove(Integer.valueOf(key)) != null;
    }

    public boolean find(int key) {
        return map.containsKey(Integer.valueOf(key));
    }

    public int size() {
        return map.size();
    }

    public void clear() {
        map.clear();
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public IntIterator keyIterator() {
        return new IntHashMap.IteratorOverInts(map.keySet().iterator());
    }
}
