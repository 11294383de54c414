/* Part of the engine stand-in: maps one item to one item, for EveryItemMappingIterator. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A function applied to each item of a sequence, giving one item for each.
 */
public interface ItemMappingFunction {

    Item map(Item item) throws XPathException;
}
