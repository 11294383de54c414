/*
 * Collects pending update actions into per-phase buckets and rejects update conflicts as each one
 * is added. A conflict is a second rename, replacement or value replacement of the same node, a
 * second replacement of the same attribute name on one element, or two updates that bind the same
 * prefix to different URIs on one element. apply runs the buckets in ascending phase order and
 * passes the shared affectedTrees set to every action, so each action can record the root of the
 * tree it changed. After all actions have run, key indexes of affected documents are cleared and,
 * for strict or lax validation, each affected tree is revalidated in place.
 */
package com.welromex.update;

import com.welromex.validate.InSituValidator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.sort.IntSet;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
* This class is used to hold a list of pending updates to be applied to nodes
*/

public class PendingUpdateListImpl implements PendingUpdateList {

    private Configuration config;
    /**
     * One bucket per apply phase: an action whose phase is p goes in lists[p-1], so phases must
     * lie in 1..6. A bucket is created only when its first action arrives and otherwise stays
     * null.
     */
    private Collection[] lists = new ArrayList[6];
    /**
     * Roots of updated trees. The actions themselves fill this set during apply, and it then
     * drives index clearing and revalidation.
     */
    private Set affectedTrees = new HashSet();

    /**
     * Target nodes already scheduled for rename, node replacement or value replacement; Set.add
     * returning false means a second update of the same node.
     */
    private Set renamedNodes = new HashSet();
    private Set replacedNodes = new HashSet();
    private Set replacedValueNodes = new HashSet();
    /**
     * Keyed by element; each value is an IntSet of the attribute name fingerprints already
     * scheduled for replacement on that element.
     */
    private Map replacedAttributes = new HashMap();

    private Map newNamespaceBindings = new HashMap();
        // Map, keyed by target node, whose values map prefix codes to URI codes
        // for the namespace bindings created on that node.

    public PendingUpdateListImpl(Configuration config) {
        this.config = config;
    }

    /**
     * Add a PendingUpdateAction to the pending update list
     */

    public void add(PendingUpdateAction action) throws XPathException {
        NamePool pool = config.getNamePool();
        // Phase numbers start at 1, so a RenameAction (phase 1) lands in lists[0] and a PutAction
        // (phase 6) lands in lists[5].
        final int phase = action.getApplyPhase()-1;
        if (lists[phase] == null) {
            lists[phase] = new ArrayList(4);
        }
        lists[phase].add(action);
        if (action instanceof RenameAction) {
            boolean added = renamedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("rename", "XUDY0015", action.getTargetNode());
            }
            // A renamed element binds its new prefix on itself, while a renamed attribute binds it
            // on its parent element, so the conflict check is made against that element.
            int nameCode = ((RenameAction)action).getNewNameCode();
            int nsCode = pool.getNamespaceCode(nameCode);
            NodeInfo targetNode = action.getTargetNode();
            int nodeKind = targetNode.getNodeKind();
            if (nodeKind == Type.ATTRIBUTE) {
                targetNode = targetNode.getParent();
            } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
                // no namespace effect
                targetNode = null;
            }
            checkForNamespaceConflict(targetNode, nodeKind, nsCode);

        } else if (action instanceof ReplaceNodeAction) {
            boolean added = replacedNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace", "XUDY0016", action.getTargetNode());
            }
            // Only attributes in the replacement content can introduce namespace bindings, and
            // only when the parent is an element; other content and other parents are not checked.
            NodeInfo parent = action.getTargetNode().getParent();
            if (parent.getNodeKind() == Type.ELEMENT) {
                NodeInfo[] content = ((ReplaceNodeAction)action).getNewContent();
                for (int i=0; i<content.length; i++) {
                    if (content[i].getNodeKind()==Type.ATTRIBUTE) {
                        int nameCode = content[i].getNameCode();
                        int nsCode = pool.getNamespaceCode(nameCode);
                        checkForNamespaceConflict(parent, Type.ATTRIBUTE, nsCode);
                    }
                }
            }

        } else if (action instanceof ReplaceAttributeAction) {
            NodeInfo element = action.getTargetNode();
            // Masking with FP_MASK keeps only the fingerprint, so two replacements of the same
            // attribute name conflict even when they use different prefixes.
            int fp = ((ReplaceAttributeAction)action).getOldNameCode() & NamePool.FP_MASK;
            IntSet replacedAtts = (IntSet)replacedAttributes.get(element);
            if (replacedAtts == null) {
                replacedAtts = new IntHashSet();
                replacedAtts.add(fp);
                replacedAttributes.put(element, replacedAtts);
            } else {
                if (replacedAtts.contains(fp)) {
                    throw conflict(
                            "replace attribute " + Err.wrap(
                                   config.getNamePool().getDisplayName(fp), Err.ATTRIBUTE) + " of",
                                   "XUDY0016", action.getTargetNode());
                } else {
                    replacedAtts.add(fp);
                }
            }

        } else if (action instanceof ReplaceValueAction) {
            boolean added = replacedValueNodes.add(action.getTargetNode());
            if (!added) {
                throw conflict("replace the value of", "XUDY0017", action.getTargetNode());
            }
        } else if (action instanceof InsertAttributeAction) {
            int nameCode = ((InsertAttributeAction)action).getNewNameCode();
            int nsCode = pool.getNamespaceCode(nameCode);
            NodeInfo targetNode = action.getTargetNode();
            checkForNamespaceConflict(targetNode, Type.ATTRIBUTE, nsCode);
        }
    }

    public void addPutAction(NodeInfo node, String uri) throws XPathException {
        add(new PutAction(node, uri));
    }

    /**
    * Check whether this update creates a namespace conflict with another update
    */

    private void checkForNamespaceConflict(NodeInfo targetNode, int nodeKind, int nsCode) throws XPathException {
        // A null target comes from a processing-instruction rename, which binds no namespace.
        if (targetNode==null) return;
        // The namespace code holds the prefix code in the high 16 bits and the URI code in the low
        // 16; for example 0x00030005 gives prefix code 3 and URI code 5. Element names are always
        // recorded, attribute names only when the prefix code is nonzero.
        if (nodeKind == Type.ELEMENT || (nsCode & ~0xffff) != 0) {
            int prefixCode = nsCode>>16;
            int uriCode = nsCode & 0xffff;
            IntToIntMap nsmap = (IntToIntMap)newNamespaceBindings.get(targetNode);
            if (nsmap == null) {
                nsmap = new IntToIntHashMap();
                newNamespaceBindings.put(targetNode, nsmap);
                nsmap.put(prefixCode, uriCode);
            } else {
                // A result of -1 is taken as no binding yet for this prefix on this node. The same
                // URI code again is accepted silently; only a different URI for the same prefix is
                // a conflict.
                int existingUriCode = nsmap.get(prefixCode);
                if (existingUriCode == -1) {
                    nsmap.put(prefixCode, uriCode);
                } else if (existingUriCode != uriCode) {
                    XPathException err1 = new XPathException(
                            "Two updates create conflicting namespace bindings on the same target node");
                    err1.setErrorCode("XUDY0024");
                    err1.setIsTypeError(false);
                    throw err1;
                }
            }
        }
    }

    /**
     * Builds the XUDY0015/16/17 error but does not throw it. An element or attribute has its
     * display name put before the kind, and the source location is appended only when the node has
     * a known line number.
     */
    private XPathException conflict(String action, String errorCode, NodeInfo node) {
        int kind = node.getNodeKind();
        String kindStr = NodeKindTest.toString(kind);
        if (kind==Type.ELEMENT) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ELEMENT) + " " + kindStr;
        } else if (kind==Type.ATTRIBUTE) {
            kindStr = Err.wrap(node.getDisplayName(), Err.ATTRIBUTE) + " " + kindStr;
        }
        String msg = "Update conflict: two attempts to " + action + " the same " + kindStr + " node";
        if (node.getLineNumber() != -1) {
            msg += ". Node at line " + node.getLineNumber() + " of " + node.getSystemId();
        }
        return new XPathException(msg, errorCode);
    }

    /**
    * Apply the pending updates to the tree from which the nodes are taken, in order of
    * their apply phase
    */

    public synchronized void apply(XPathContext context, int validationMode) throws XPathException {

        // Apply the updates phase by phase, lowest phase first

        for (int phase=0; phase<=5; phase++) {
            // Within one phase, actions run in the order in which they were added.
            Collection list = lists[phase];
            if (list != null) {
                for (Iterator iter = list.iterator(); iter.hasNext(); ) {
                    PendingUpdateAction action = (PendingUpdateAction)iter.next();
                    action.apply(context, affectedTrees);
                }
            }
        }

        // Clear the indexes for any documents affected by any of the updates.
        for (Iterator iter = affectedTrees.iterator(); iter.hasNext(); ) {
            NodeInfo root = (NodeInfo)iter.next();
            // Only document roots have their key indexes cleared; roots of parentless fragments
            // are skipped here but are still revalidated below.
            if (root instanceof DocumentInfo) {
                context.getController().getKeyManager().clearDocumentIndexes((DocumentInfo)root);
            }
        }

        // Revalidate any updated trees if strict or lax validation is requested

        if (validationMode == Validation.STRICT || validationMode == Validation.LAX) {
            for (Iterator iter = affectedTrees.iterator(); iter.hasNext(); ) {
                // Each recorded root is cast to MutableNodeInfo because InSituValidator validates
                // the tree in place.
                MutableNodeInfo root = (MutableNodeInfo)iter.next();
                InSituValidator validator = new InSituValidator(root, validationMode);
                validator.validate();
            }
        }
    }

    /**
     * Get the set of root nodes of the trees that have been updated
     */

    public Set getAffectedTrees() {
        // Returns the live set rather than a copy, so it reflects roots recorded by apply.
        return affectedTrees;
    }
}
