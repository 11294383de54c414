package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
* An action to rename a node
*/

public class RenameAction implements PendingUpdateAction {

    private NodeInfo node;
    private int nameCode;

    public RenameAction(NodeInfo node, int nameCode) {
        this.node = node;
        this.nameCode = nameCode;
    }

    /**
     * The root is recorded before the rename, and the rename does not change it.
     */
    public void apply(XPathContext context, Set affectedRootSet) {

        // add the root to the set of updated trees
        affectedRootSet.add(node.getRoot());

        ((MutableNodeInfo)node).rename(nameCode);
        // The old type annotation may not suit the new name, so elements and attributes lose it.
        // Processing instructions are left as they are.
        int kind = node.getNodeKind();
        if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE) {
            ((MutableNodeInfo)node).removeTypeAnnotation();
        }
    }

     public NodeInfo getTargetNode() {
         return node;
     }

     public int getNewNameCode() {
         return nameCode;
     }

    /**
     * Rename actions are applied in the first phase.
     */

    public int getApplyPhase() {
        return 1;
    }
}
