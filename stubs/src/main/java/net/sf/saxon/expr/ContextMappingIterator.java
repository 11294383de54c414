/* Part of the engine stand-in: evaluates a function with each item of a sequence as context item. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Advances the current iterator of the context and concatenates the results of the function
 * evaluated at each position.
 */
public class ContextMappingIterator extends MappingIterator {

    private ContextMappingFunction action;
    private XPathContext context;

    public ContextMappingIterator(ContextMappingFunction action, XPathContext context) {
        super(context.getCurrentIterator(), null);
        this.action = action;
        this.context = context;
    }

    SequenceIterator map(Item item) throws XPathException {
        return action.map(context);
    }

    public SequenceIterator getAnother() throws XPathException {
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(base.getAnother());
        return new ContextMappingIterator(action, c2);
    }
}
