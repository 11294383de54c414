/* Part of the engine stand-in: evaluates a function with each item of a sequence as context item. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Advances the current iterator of the context and concatenates the results of the function
 * evaluated at each position.
 */
public class ContextMappingIterator implements SequenceIterator {

    private SequenceIterator base;
    private ContextMappingFunction action;
    private XPathContext context;
    private SequenceIterator results = null;
    private Item current = null;
    private int position = 0;

    public ContextMappingIterator(ContextMappingFunction action, XPathContext context) {
        this.base = context.getCurrentIterator();
        this.action = action;
        this.context = context;
    }

    public Item next() throws XPathException {
        while (true) {
            if (results != null) {
                Item next = results.next();
                if (next != null) {
                    current = next;
                    position++;
                    return next;
                }
                results = null;
            }
            if (base.next() == null) {
                current = null;
                position = -1;
                return null;
            }
            results = action.map(context);
        }
    }

    public Item current() {
        return current;
    }

    public int position() {
        return position;
    }

    public void close() {
        base.close();
    }

    public SequenceIterator getAnother() throws XPathException {
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(base.getAnother());
        return new ContextMappingIterator(action, c2);
    }

    public int getProperty() {
        return 0;
    }
}
