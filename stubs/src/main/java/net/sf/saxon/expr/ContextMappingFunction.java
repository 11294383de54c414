/* Part of the engine stand-in: maps the context item to a sequence, for ContextMappingIterator. */
package net.sf.saxon.expr;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * A function applied with each item of a sequence as the context item. A null result means empty.
 */
public interface ContextMappingFunction {

    SequenceIterator map(XPathContext context) throws XPathException;
}
