/* Part of the engine stand-in: a small map from ints to ints held in arrays. */
package net.sf.saxon.sort;

/**
 * A map from ints to ints for a few entries, searched linearly.
 */
public class IntToIntArrayMap implements IntToIntMap {

    private int[] keys;
    private int[] values;
    private int used = 0;
    private int defaultValue = -1;

    public IntToIntArrayMap() {
        this(8);
    }

    public IntToIntArrayMap(int capacity) {
        keys = new int[Math.max(capacity, 1)];
        values = new int[keys.length];
    }

    private int indexOf(int key) {
        for (int i = 0; i < used; i++) {
            if (keys[i] == key) {
                return i;
            }
        }
        return -1;
    }

    public int get(int key) {
        int i = indexOf(key);
        return i < 0 ? defaultValue : values[i];
    }

    public void put(int key, int value) {
        int i = indexOf(key);
        if (i >= 0) {
            values[i] = value;
            return;
        }
        if (used == keys.length) {
            int[] k = new int[used * 2];
            int[] v = new int[used * 2];
            System.arraycopy(keys, 0, k, 0, used);
            System.arraycopy(values, 0, v, 0, used);
            keys = k;
            values = v;
        }
        keys[used] = key;
        values[used++] = value;
    }

    public boolean remove(int key) {
        int i = indexOf(key);
        if (i < 0) {
            return false;
        }
        used--;
        keys[i] = keys[used];
        values[i] = values[used];
        return true;
    }

    public boolean find(int key) {
        return indexOf(key) >= 0;
    }

    public int size() {
        return used;
    }

    public void clear() {
        used = 0;
    }

    public int getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.defaultValue = defaultValue;
    }

    public IntIterator keyIterator() {
        return new IntIterator() {
            private int i = 0;

            public boolean hasNext() {
                return i < used;
            }

            public int next() {
                return keys[i++];
            }
        };
    }
}
