package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
* Interface representing an action to be taken to update a node, held on a pending update list
* until the pending update list is applied.
*/

public interface PendingUpdateAction {
    /**
     * Applies the change. Actions that modify a tree add that tree's root to affectedRootSet, so
     * indexes can be cleared and the tree revalidated afterwards.
     */
    public void apply(XPathContext context, Set affectedRootSet) throws XPathException;
    public NodeInfo getTargetNode();

    /**
     * Get the phase in which this action is applied. Actions in lower phases are applied
     * before actions in higher phases.
     */

    public int getApplyPhase();
}
