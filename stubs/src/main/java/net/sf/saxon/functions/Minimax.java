/* Part of the engine stand-in: the functions min() and max() (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * The functions min() and max(); the opcode of the table entry says which.
 */
public class Minimax extends CollatingFunction {

    private boolean ignoreNaN = false;

    public boolean isIgnoreNaN() {
        return ignoreNaN;
    }

    public Item evaluateItem(XPathContext context) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate min() or max()");
    }

    /** Get the least (opcode 1) or greatest (opcode 2) value of a sequence */
    public static AtomicValue minimax(SequenceIterator iter, int operation, AtomicComparer comparer,
                                      boolean ignoreNaN, XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate min() or max()");
    }
}
