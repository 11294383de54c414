package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * This is an action to perform a "replace value" of node  operation.
 */

public class ReplaceValueAction implements PendingUpdateAction {

    private String content;
    private MutableNodeInfo targetNode;

    public ReplaceValueAction(String content, MutableNodeInfo targetNode) {
        this.content = content;
        this.targetNode = targetNode;
    }

    /**
     * Apply the action to the target tree.
     * @param context XPath dynamic evaluation context
     * @param affectedRootSet A set onto which the root of the affected tree is to be added.
     */

    public void apply(XPathContext context, Set affectedRootSet) {
        // After the string value changes, the type annotation is removed from element, text and
        // attribute nodes. Other kinds keep their annotation.
        targetNode.replaceStringValue(content);
        int kind = targetNode.getNodeKind();
        if (kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.ATTRIBUTE) {
            targetNode.removeTypeAnnotation();
        }
        // The root is recorded so the caller knows which trees this action changed.
        affectedRootSet.add(targetNode.getRoot());
    }

    /**
     * Get the target node of the operation. This is used to determine the order
     * in which actions are performed.
     * @return the target node
     *
     */

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the phase in which this action is applied
     * @return 4 for replaceValue of an element, 1 otherwise.
     */
    public int getApplyPhase() {
        // Element targets are applied in phase 4 and every other kind in phase 1. The phase
        // decides when this action runs relative to other pending actions.
        return targetNode.getNodeKind()== Type.ELEMENT ? 4 : 1;
    }

}
