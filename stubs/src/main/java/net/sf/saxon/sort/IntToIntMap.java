/* Part of the engine stand-in: a map from ints to ints. */
package net.sf.saxon.sort;

/**
 * A map from ints to ints; get() returns the default value (initially -1) for an absent key.
 */
public interface IntToIntMap {

    int get(int key);

    void put(int key, int value);

    boolean remove(int key);

    boolean find(int key);

    int size();

    void clear();

    int getDefaultValue();

    void setDefaultValue(int defaultValue);

    IntIterator keyIterator();
}
