/* Part of the engine stand-in: the functions min() and max() (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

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
}
