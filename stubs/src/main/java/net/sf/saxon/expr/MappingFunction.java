/* Part of the engine stand-in: maps one item to a sequence, for MappingIterator. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A function applied to each item of a sequence by a MappingIterator. A null result means empty.
 */
public interface MappingFunction {

    SequenceIterator map(Item item) throws XPathException;
}
