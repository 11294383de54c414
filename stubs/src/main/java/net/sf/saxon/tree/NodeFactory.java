/* Part of the engine stand-in: makes the element nodes of a linked tree. */
package net.sf.saxon.tree;

/**
 * Creates element nodes for the LinkedTreeBuilder, so a tree can use its own element classes.
 * The builder calls initialise() on the node it gets.
 */
public interface NodeFactory {

    ElementImpl makeElementNode(int nameCode);
}
