package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.Type;

/**
 * An InsertAction implements the Pending Update Action for expressions that create and insert
 * new nodes. It holds the nodes to be inserted, the target node, and the insert position.
 */

public class InsertAction implements PendingUpdateAction {


    private NodeInfo[] content;
    private MutableNodeInfo targetNode;
    private int position;

    public InsertAction(NodeInfo[] content, MutableNodeInfo targetNode, int position) {
        this.content = content;
        this.targetNode = targetNode;
        this.position = position;
    }

    /**
     * Apply this pending update action to the underlying tree data structure
     *
     * @param context The XPathContext (not currently used)
     * @param affectedRootSet the root nodes of affected trees are added to this set
     */

    public void apply(XPathContext context, Set affectedRootSet) {
        // Only element or text content changes a typed value. Inserting just comments or
        // processing instructions leaves the annotation in place.
        boolean affectsType = false;
        for (int i=0; i<content.length; i++) {
            int kind = content[i].getNodeKind();
            if (kind == Type.ELEMENT || kind == Type.TEXT) {
                affectsType = true;
                break;
            }
        }
        switch (position) {
            case Token.FIRST_INTO:
                // The first boolean chooses the start (true) or the end (false) of the child list.
                targetNode.insertChildren(content, true, true);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case Token.LAST_INTO:
            case Token.INTO:
                targetNode.insertChildren(content, false, true);
                if (affectsType) {
                    targetNode.removeTypeAnnotation();
                }
                break;
            case Token.AFTER:
                // For before and after it is the target's parent that gains nodes. That parent
                // loses its annotation and must be mutable.
                targetNode.insertSiblings(content, false, true);
                if (affectsType) {
                    ((MutableNodeInfo)targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            case Token.BEFORE:
                targetNode.insertSiblings(content, true, true);
                if (affectsType) {
                    ((MutableNodeInfo)targetNode.getParent()).removeTypeAnnotation();
                }
                break;
            default:
                throw new UnsupportedOperationException("Unknown insert position " + position);
        }
        // The root is recorded after insertion; the target stays in its tree either way.
        affectedRootSet.add(targetNode.getRoot());
    }

    public NodeInfo getTargetNode() {
        return targetNode;
    }

    /**
     * Get the XQuery update phase during which this action must be carried out
     * @return 1 for a plain "into" insertion, 2 for all other insert positions
     */

    public int getApplyPhase() {
        return position==Token.INTO ? 1 : 2;
    }

}
