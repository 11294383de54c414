/* Part of the engine stand-in: a pull iterator over tree events. */
package net.sf.saxon.evpull;

import net.sf.saxon.trans.XPathException;

/**
 * Delivers a sequence as a stream of events, pulled one at a time; null at the end.
 */
public interface EventIterator {

    Object next() throws XPathException;
}
