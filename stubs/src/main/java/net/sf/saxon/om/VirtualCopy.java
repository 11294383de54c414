/* Part of the engine stand-in: a copy of a subtree made to look like a tree of its own. */
package net.sf.saxon.om;

import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.LinkedTreeBuilder;
import net.sf.saxon.trans.XPathException;

/**
 * The stand-in makes a real copy of the subtree, rooted at a parentless node.
 */
public final class VirtualCopy {

    private VirtualCopy() {
    }

    /**
     * Make a copy of a node (and its subtree) that has no parent.
     * @param original the node to copy
     * @param root the node that is to act as the root of the copy (the stand-in copies original)
     */
    public static NodeInfo makeVirtualCopy(NodeInfo original, NodeInfo root) {
        // The root argument is ignored and original is really copied; Saxon instead returns a view
        // that shares the original's nodes and treats root as the root of that view.
        try {
            LinkedTreeBuilder builder = new LinkedTreeBuilder();
            if (original.getConfiguration() != null) {
                builder.setPipelineConfiguration(original.getConfiguration().makePipelineConfiguration());
            }
            builder.setSystemId(original.getSystemId());
            builder.open();
            original.copy(builder, NodeInfo.ALL_NAMESPACES, true, 0);
            builder.close();
            NodeInfo copy = builder.getCurrentRoot();
            AxisIterator a = original.iterateAxis(Axis.DESCENDANT_OR_SELF);
            AxisIterator b = copy.iterateAxis(Axis.DESCENDANT_OR_SELF);
            NodeInfo n;
            while ((n = (NodeInfo)a.next()) != null) {
                NodeInfo m = (NodeInfo)b.next();
                if (m instanceof ElementImpl) {
                    ((ElementImpl)m).setLineNumber(n.getLineNumber());
                }
            }
            return copy;
        } catch (XPathException e) {
            throw new IllegalStateException(e.getMessage());
        }
    }
}
