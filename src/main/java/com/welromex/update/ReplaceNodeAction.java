package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;

/**
* An action to replace a node with zero or more nodes
*/

public class ReplaceNodeAction implements PendingUpdateAction {

    private NodeInfo[] content;
    private MutableNodeInfo targetNode;
    private boolean preserveTypes;

    public ReplaceNodeAction(NodeInfo[] content, MutableNodeInfo targetNode, boolean preserveTypes) {
        this.content = content;
        this.targetNode = targetNode;
        this.preserveTypes = preserveTypes;
    }

    public void apply(XPathContext context, Set affectedRootSet) {
        // The root and parent are captured before replace(), which takes the target out of the
        // tree.
        NodeInfo root = targetNode.getRoot();
        MutableNodeInfo parent = (MutableNodeInfo)targetNode.getParent();
        targetNode.replace(content, true);
        affectedRootSet.add(root);
        // The parent's content has changed, so its type annotation is dropped.
        parent.removeTypeAnnotation();
    }

    public NodeInfo getTargetNode() {
        return targetNode;
    }

     public NodeInfo[] getNewContent() {
         return content;
     }

    /**
     * Replace node actions are applied in the third phase, after rename actions.
     */

    public int getApplyPhase() {
        // This is the same phase as ReplaceAttributeAction; both run after renames in phase 1.
        return 3;
    }
}
