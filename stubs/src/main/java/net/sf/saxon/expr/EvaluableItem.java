/* Part of the engine stand-in: something that can be evaluated to give a single item. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * An object that delivers at most one item when evaluated.
 */
public interface EvaluableItem {

    Item evaluateItem(XPathContext context) throws XPathException;
}
