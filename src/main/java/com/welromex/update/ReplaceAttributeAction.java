/*
 * Replaces one attribute on an element. At apply time the attribute with the old name is removed
 * and, unless the new name code is -1, an attribute with the new name, type, value and properties
 * is put in its place; the element then loses its type annotation. Its phase of 3 places it in the
 * same bucket as ReplaceNodeAction, after renames.
 */
package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
* An action to replace an attribute
*/

public class ReplaceAttributeAction implements PendingUpdateAction {

    private NodeInfo element;
    int oldNameCode;
    /**
     * A value of -1 means the old attribute is removed and nothing is put in its place.
     */
    int newNameCode;
    int typeCode;
    CharSequence value;
    int properties;

    public ReplaceAttributeAction(NodeInfo element, int oldNameCode, int newNameCode, int typeCode, CharSequence value, int properties) {
        this.element = element;
        this.oldNameCode = oldNameCode;
        this.newNameCode = newNameCode;
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
    }

    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // The element is checked for being updateable only at apply time, when the action runs.
        if (!(element instanceof MutableNodeInfo)) {
            throw new XPathException("Attempting to update a non-updateable element");
        }

        // add the root to the set of updated trees
        affectedRootSet.add(element.getRoot());

        ((MutableNodeInfo)element).removeAttribute(oldNameCode);
        if (newNameCode != -1) {
            ((MutableNodeInfo)element).putAttribute(
                    newNameCode, typeCode, value, properties);
        }
        ((MutableNodeInfo)element).removeTypeAnnotation();
    }

    public NodeInfo getTargetNode() {
        return element;
    }

    /**
     * PendingUpdateListImpl.add masks this to a fingerprint to detect two replacements of the same
     * attribute on one element.
     */
    public int getOldNameCode() {
        return oldNameCode;
    }

    public int getNewNameCode() {
        return newNameCode;
    }

    /**
     * Replace attribute actions are applied in the third phase, after rename actions.
     */

    public int getApplyPhase() {
        return 3;
    }
}
