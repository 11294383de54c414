/* Part of the engine stand-in: a java.util.Iterator over two objects. */
package net.sf.saxon.expr;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over two objects, in order.
 */
public class PairIterator implements Iterator {

    private Object one;
    private Object two;
    private int pos = 0;

    public PairIterator(Object one, Object two) {
        this.one = one;
        this.two = two;
    }

    public boolean hasNext() {
        return pos < 2;
    }

    public Object next() {
        switch (pos++) {
            case 0:
                return one;
            case 1:
                return two;
            default:
                throw new NoSuchElementException();
        }
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
