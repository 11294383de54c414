/* Part of the engine stand-in: a java.util.Iterator that concatenates several iterators. */
package net.sf.saxon.expr;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Returns the objects of each iterator in turn.
 */
public class MultiIterator implements Iterator {

    private Iterator[] array;
    private int current = 0;

    public MultiIterator(Iterator[] array) {
        this.array = array;
    }

    public boolean hasNext() {
        while (current < array.length) {
            if (array[current].hasNext()) {
                return true;
            }
            current++;
        }
        return false;
    }

    public Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        return array[current].next();
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
