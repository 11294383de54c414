/* Part of the engine stand-in: an iterator over the nodes of an axis. */
package net.sf.saxon.om;

/**
 * An iterator over the nodes on an axis of a tree, in axis order.
 */
public interface AxisIterator extends UnfailingIterator {
}
