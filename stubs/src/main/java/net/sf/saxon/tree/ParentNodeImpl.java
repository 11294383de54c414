/* Part of the engine stand-in: a linked-tree node that has children (element or document). */
package net.sf.saxon.tree;

import java.util.ArrayList;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A node with an ordered list of child nodes.
 */
public abstract class ParentNodeImpl extends NodeImpl {

    ArrayList children = new ArrayList();

    public CharSequence getStringValueCS() {
        StringBuffer sb = new StringBuffer();
        ArrayList all = new ArrayList();
        addDescendants(all);
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i) instanceof TextImpl) {
                sb.append(((TextImpl)all.get(i)).getStringValueCS());
            }
        }
        return sb.toString();
    }

    void addChildren(ArrayList list) {
        list.addAll(children);
    }

    void addDescendants(ArrayList list) {
        for (int i = 0; i < children.size(); i++) {
            NodeImpl child = (NodeImpl)children.get(i);
            list.add(child);
            child.addDescendants(list);
        }
    }

    /** Append a child (used by the builder) */
    public void addChild(NodeImpl child) {
        child.parent = this;
        child.index = children.size();
        children.add(child);
    }

    /** Copy the children to a Receiver */
    void copyChildren(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        for (int i = 0; i < children.size(); i++) {
            ((NodeImpl)children.get(i)).copy(out, whichNamespaces, copyAnnotations, locationId);
        }
    }

    void removeChild(NodeImpl child) {
        children.remove(child.index);
        child.parent = null;
        renumber();
    }

    private void renumber() {
        for (int i = 0; i < children.size(); i++) {
            ((NodeImpl)children.get(i)).index = i;
        }
    }

    public void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
        insertChildrenAt(source, atStart ? 0 : children.size());
    }

    /**
     * Insert nodes as children at a position. Linked-tree nodes are moved (they come from a
     * builder's scratch tree); adjacent text nodes are then merged.
     */
    void insertChildrenAt(NodeInfo[] source, int at) {
        for (int i = 0; i < source.length; i++) {
            NodeImpl node = (NodeImpl)source[i];
            if (node.getNodeKind() == Type.ATTRIBUTE) {
                ((ElementImpl)this).putAttribute(node.getNameCode(), node.getTypeAnnotation(),
                        node.getStringValueCS(), 0);
                continue;
            }
            if (node.getNodeKind() == Type.DOCUMENT) {
                NodeInfo[] kids = (NodeInfo[])((DocumentImpl)node).children.toArray(new NodeInfo[0]);
                insertChildrenAt(kids, at);
                at += kids.length;
                continue;
            }
            if (node.parent != null) {
                node.parent.removeChild(node);
            }
            node.parent = this;
            children.add(at++, node);
            if (node instanceof ElementImpl) {
                ((ElementImpl)node).fixNamespace(node.getNameCode(), false);
            }
        }
        renumber();
        mergeText();
    }

    /** Merge adjacent text nodes and drop empty ones */
    private void mergeText() {
        for (int i = children.size() - 1; i >= 0; i--) {
            if (children.get(i) instanceof TextImpl) {
                TextImpl t = (TextImpl)children.get(i);
                if (t.content.length() == 0) {
                    children.remove(i);
                    t.parent = null;
                } else if (i > 0 && children.get(i - 1) instanceof TextImpl) {
                    TextImpl prev = (TextImpl)children.get(i - 1);
                    prev.content = prev.content + t.content;
                    children.remove(i);
                    t.parent = null;
                }
            }
        }
        renumber();
    }

    /** Replace all the children by one text node (none if the value is empty) */
    public void replaceStringValue(CharSequence stringValue) {
        for (int i = 0; i < children.size(); i++) {
            ((NodeImpl)children.get(i)).parent = null;
        }
        children.clear();
        if (stringValue.length() > 0) {
            addChild(new TextImpl(stringValue.toString()));
        }
    }
}
