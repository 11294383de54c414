package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NodeImpl;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.Value;

/**
 * A PendingUpdateAction class that deletes a sequence of nodes
 */

public class DeleteAction implements PendingUpdateAction {

    private ValueRepresentation nodes;

    public DeleteAction(ValueRepresentation nodes) {
        this.nodes = nodes;
    }

    /**
     * Apply this pending update action to the underlying tree data structure
     *
     * @param context
     * @param affectedRootSet the root nodes of affected trees are added to this set
     * @throws net.sf.saxon.trans.XPathException
     */

    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        SequenceIterator iter = Value.asIterator(nodes);
        while (true) {
            NodeInfo item = (NodeInfo)iter.next();
            if (item == null) {
                break;
            }
            // Checked again at apply time, because the nodes are held only as a
            // ValueRepresentation.
            if (!(item instanceof MutableNodeInfo)) {
                throw new XPathException("Attempting to delete a non-updateable node", "SXUP0081");
            }
            // A node listed twice, or already removed by an earlier action, has no physical root
            // and is skipped rather than deleted again.
            if (item instanceof NodeImpl) {
                if (((NodeImpl)item).getPhysicalRoot() == null) {
                    // node has already been deleted
                    continue;
                }
            }
            int kind = item.getNodeKind();
            // The parent is captured before delete() so that its annotation can still be removed
            // afterwards. Parentless nodes are skipped without error.
            MutableNodeInfo parent = (MutableNodeInfo)item.getParent();
            if (parent != null) {
                // The root is recorded before the node is detached, while the node still leads to
                // the tree being changed.
                affectedRootSet.add(item.getRoot());
                ((MutableNodeInfo)item).delete();
                if (kind == Type.ELEMENT || kind == Type.ATTRIBUTE || kind == Type.TEXT) {
                    // the typed value of the parent data structure changes as a result of the deletion
                    parent.removeTypeAnnotation();
                }
            }
        }
    }

    /**
    * Get the target node
     * @return null (a delete action has no single target node)
     */

    public NodeInfo getTargetNode() {
        return null;
    }

    /**
     * Get the phase in which this update action should be performed.
     * @return the delete phase
     */

    public int getApplyPhase() {
        return 5;
    }

}
