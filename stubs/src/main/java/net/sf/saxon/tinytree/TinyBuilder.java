/* Part of the engine stand-in: the builder of the compact tree model; the stand-in builds a linked tree instead. */
package net.sf.saxon.tinytree;

import net.sf.saxon.tree.LinkedTreeBuilder;

/**
 * Builds a tree from events. The stand-in has one tree model, so this is a LinkedTreeBuilder.
 */
public class TinyBuilder extends LinkedTreeBuilder {

    public TinyBuilder() {
    }
}
