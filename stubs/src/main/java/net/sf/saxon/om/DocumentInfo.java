/* Part of the engine stand-in: a document node. */
package net.sf.saxon.om;

/**
 * The document node at the root of a tree.
 */
public interface DocumentInfo extends NodeInfo {
}
