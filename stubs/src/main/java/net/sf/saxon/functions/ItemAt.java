/* Part of the engine stand-in: the function item at a given position of a sequence (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * The function item at a given position of a sequence. The engine's function library is not part of the stand-in.
 */
public class ItemAt extends SystemFunction {

    public Item evaluateItem(XPathContext context) {
        // This stub throws, whereas Saxon returns the item at that position.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate " + getClass().getName());
    }
}
