package com.welromex.update;

import java.util.Set;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * An InsertAttributeAction implements the Pending Update Action for inserting
 * an attribute into an element.
 */

public class InsertAttributeAction implements PendingUpdateAction {


    private NodeInfo element;
    int nameCode;
    int typeCode;
    CharSequence value;
    int properties;

    public InsertAttributeAction(NodeInfo element, int nameCode, int typeCode, CharSequence value, int properties) {
        this.element = element;
        this.nameCode = nameCode;
        this.typeCode = typeCode;
        this.value = value;
        this.properties = properties;
    }

    /**
     * Apply this pending update action to the underlying tree data structure
     *
     * @param context
     * @param affectedRootSet the root nodes of affected trees are added to this set
     * @throws XPathException
     */

    public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
        // Re-checked at apply time, because the element is held only as NodeInfo.
        if (!(element instanceof MutableNodeInfo)) {
            throw new XPathException("Attempting to update a non-updateable element");
        }
        affectedRootSet.add(element.getRoot());
        ((MutableNodeInfo)element).putAttribute(nameCode, typeCode, value, properties);
        ((MutableNodeInfo)element).removeTypeAnnotation();
    }

    public NodeInfo getTargetNode() {
        return element;
    }

    public int getNewNameCode() {
        return nameCode;
    }

    /**
     * Get the XQuery update phase during which this action must be carried out
     * @return 1, the phase of "into" insertions, renames and attribute value replacements
     */

    public int getApplyPhase() {
        return 1;
    }
}
