/* Part of the engine stand-in: a java.util.Iterator over one object. */
package net.sf.saxon.expr;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * An iterator over a single object (none if it is null).
 */
public class MonoIterator implements Iterator {

    private Object thing;
    private boolean gone;

    public MonoIterator(Object thing) {
        this.thing = thing;
        gone = (thing == null);
    }

    public boolean hasNext() {
        return !gone;
    }

    public Object next() {
        if (gone) {
            throw new NoSuchElementException();
        }
        gone = true;
        return thing;
    }

    public void remove() {
        throw new UnsupportedOperationException();
    }
}
