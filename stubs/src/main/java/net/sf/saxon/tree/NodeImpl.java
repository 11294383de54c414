/* Part of the engine stand-in: a node of the linked tree (the stand-in's one tree model). */
package net.sf.saxon.tree;

import java.util.ArrayList;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Builder;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * A node of the linked tree. Each node knows its parent and its position among the parent's
 * children; the tree can be changed in place.
 */
public abstract class NodeImpl implements MutableNodeInfo {

    protected ParentNodeImpl parent;
    protected int index;

    /** Get the raw parent, including an imaginary document node */
    ParentNodeImpl getRawParent() {
        return parent;
    }

    public NodeInfo getParent() {
        if (parent instanceof DocumentImpl && ((DocumentImpl)parent).isImaginary()) {
            return null;
        }
        return parent;
    }

    /** Get the document node that physically holds this node, or null if the node is detached */
    public DocumentImpl getPhysicalRoot() {
        NodeImpl n = this;
        while (n.getRawParent() != null) {
            n = n.getRawParent();
        }
        return n instanceof DocumentImpl ? (DocumentImpl)n : null;
    }

    public NodeInfo getRoot() {
        NodeInfo n = this;
        while (n.getParent() != null) {
            n = n.getParent();
        }
        return n;
    }

    public DocumentInfo getDocumentRoot() {
        NodeInfo root = getRoot();
        return root instanceof DocumentInfo ? (DocumentInfo)root : null;
    }

    public Configuration getConfiguration() {
        DocumentImpl doc = getPhysicalRoot();
        return doc == null ? null : doc.config;
    }

    public NamePool getNamePool() {
        Configuration config = getConfiguration();
        return config == null ? NamePool.getDefaultNamePool() : config.getNamePool();
    }

    public boolean isSameNodeInfo(NodeInfo other) {
        return equals(other);
    }

    public int getNameCode() {
        return -1;
    }

    public int getFingerprint() {
        int nc = getNameCode();
        return nc == -1 ? -1 : nc & NamePool.FP_MASK;
    }

    public String getLocalPart() {
        int nc = getNameCode();
        return nc == -1 ? "" : getNamePool().getLocalName(nc);
    }

    public String getURI() {
        int nc = getNameCode();
        return nc == -1 ? "" : getNamePool().getURI(nc);
    }

    public String getPrefix() {
        int nc = getNameCode();
        return nc == -1 ? "" : getNamePool().getPrefix(nc);
    }

    public String getDisplayName() {
        int nc = getNameCode();
        return nc == -1 ? "" : getNamePool().getDisplayName(nc);
    }

    public int getTypeAnnotation() {
        return StandardNames.XS_UNTYPED_ATOMIC;
    }

    public String getSystemId() {
        return parent == null ? null : parent.getSystemId();
    }

    public void setSystemId(String systemId) {
    }

    public String getPublicId() {
        return null;
    }

    public String getBaseURI() {
        return parent == null ? null : parent.getBaseURI();
    }

    public int getLineNumber() {
        return parent == null ? -1 : parent.getLineNumber();
    }

    public int getColumnNumber() {
        return -1;
    }

    public String getStringValue() {
        return getStringValueCS().toString();
    }

    public SequenceIterator getTypedValue() throws XPathException {
        // The XPath data model gives comment and processing-instruction nodes an xs:string typed
        // value, but CommentImpl in this stub does not override this method, so a comment's typed
        // value comes out as xs:untypedAtomic here.
        return SingletonIterator.makeIterator(new UntypedAtomicValue(getStringValueCS()));
    }

    public boolean isId() {
        return false;
    }

    public boolean isIdref() {
        return false;
    }

    public String getAttributeValue(int fingerprint) {
        return null;
    }

    /** Position used for document order among the parent's nodes */
    int getSiblingPosition() {
        return index;
    }

    public int compareOrder(NodeInfo other) {
        if (isSameNodeInfo(other)) {
            return 0;
        }
        ArrayList a = chain(this);
        ArrayList b = chain((NodeImpl)other);
        Object topA = a.get(a.size() - 1);
        Object topB = b.get(b.size() - 1);
        if (topA != topB) {
            return treeNumber(topA) < treeNumber(topB) ? -1 : +1;
        }
        int i = a.size() - 1;
        int j = b.size() - 1;
        while (i >= 0 && j >= 0 && ((NodeImpl)a.get(i)).isSameNodeInfo((NodeImpl)b.get(j))) {
            i--;
            j--;
        }
        if (i < 0) {
            return -1;
        }
        if (j < 0) {
            return +1;
        }
        return ((NodeImpl)a.get(i)).getSiblingPosition() < ((NodeImpl)b.get(j)).getSiblingPosition() ? -1 : +1;
    }

    private static long treeNumber(Object top) {
        return top instanceof DocumentImpl ? ((DocumentImpl)top).documentNumber
                : (1L << 32) + System.identityHashCode(top);
    }

    private static ArrayList chain(NodeImpl n) {
        ArrayList list = new ArrayList();
        while (n != null) {
            list.add(n);
            n = n.getRawParent();
        }
        return list;
    }

    public AxisIterator iterateAxis(byte axisNumber) {
        return iterateAxis(axisNumber, null);
    }

    public AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest) {
        ArrayList list = new ArrayList();
        NodeInfo p = getParent();
        switch (axisNumber) {
            case Axis.ANCESTOR_OR_SELF:
                list.add(this);
                // fall through
            case Axis.ANCESTOR:
                for (NodeInfo a = p; a != null; a = a.getParent()) {
                    list.add(a);
                }
                break;
            case Axis.ATTRIBUTE:
                addAttributes(list);
                break;
            case Axis.CHILD:
                addChildren(list);
                break;
            case Axis.DESCENDANT_OR_SELF:
                list.add(this);
                // fall through
            case Axis.DESCENDANT:
                addDescendants(list);
                break;
            case Axis.FOLLOWING_SIBLING:
            case Axis.PRECEDING_SIBLING:
                if (parent != null && !(this instanceof AttributeImpl)) {
                    ArrayList sibs = parent.children;
                    if (axisNumber == Axis.FOLLOWING_SIBLING) {
                        list.addAll(sibs.subList(index + 1, sibs.size()));
                    } else {
                        for (int i = index - 1; i >= 0; i--) {
                            list.add(sibs.get(i));
                        }
                    }
                }
                break;
            case Axis.FOLLOWING: {
                NodeImpl start = this;
                if (this instanceof AttributeImpl) {
                    start = parent;
                    start.addDescendants(list);
                }
                for (NodeImpl n = start; n.parent != null; n = n.parent) {
                    ArrayList sibs = n.parent.children;
                    for (int i = n.index + 1; i < sibs.size(); i++) {
                        NodeImpl s = (NodeImpl)sibs.get(i);
                        list.add(s);
                        s.addDescendants(list);
                    }
                }
                break;
            }
            case Axis.PRECEDING: {
                NodeImpl root = (NodeImpl)getRoot();
                ArrayList all = new ArrayList();
                root.addDescendants(all);
                for (int i = all.size() - 1; i >= 0; i--) {
                    NodeImpl n = (NodeImpl)all.get(i);
                    if (n.compareOrder(this) < 0 && !isAncestor(n)) {
                        list.add(n);
                    }
                }
                break;
            }
            case Axis.PARENT:
                if (p != null) {
                    list.add(p);
                }
                break;
            case Axis.SELF:
                list.add(this);
                break;
            // An element's namespace axis, like any axis number not handled above, yields an empty
            // iterator in this stub, whereas Saxon returns the element's in-scope namespace nodes.
            default:
                // the namespace axis: namespace nodes are not materialized
                break;
        }
        if (nodeTest != null) {
            for (int i = list.size() - 1; i >= 0; i--) {
                if (!nodeTest.matches((NodeInfo)list.get(i))) {
                    list.remove(i);
                }
            }
        }
        return new NodeListIterator(list);
    }

    private boolean isAncestor(NodeImpl n) {
        for (NodeImpl a = parent; a != null; a = a.parent) {
            if (a == n) {
                return true;
            }
        }
        return false;
    }

    void addAttributes(ArrayList list) {
    }

    void addChildren(ArrayList list) {
    }

    void addDescendants(ArrayList list) {
    }

    // mutation

    public void setTypeAnnotation(int typeCode) {
    }

    public void removeTypeAnnotation() {
    }

    public void insertChildren(NodeInfo[] source, boolean atStart, boolean inherit) {
        throw new IllegalStateException("Cannot insert children into a " + getClass().getName());
    }

    public void insertSiblings(NodeInfo[] source, boolean before, boolean inherit) {
        if (parent == null) {
            throw new IllegalStateException("Cannot add siblings to a node with no parent");
        }
        parent.insertChildrenAt(source, before ? index : index + 1);
    }

    public void removeAttribute(int nameCode) {
    }

    public void putAttribute(int nameCode, int typeCode, CharSequence value, int properties) {
        throw new IllegalStateException("Only an element can have attributes");
    }

    public void delete() {
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    public void replace(NodeInfo[] replacement, boolean inherit) {
        if (parent == null) {
            throw new IllegalStateException("Cannot replace a node with no parent");
        }
        ParentNodeImpl p = parent;
        int at = index;
        delete();
        p.insertChildrenAt(replacement, at);
    }

    public void rename(int newNameCode) {
    }

    /** Get a builder whose nodes can be inserted into this tree */
    public Builder newBuilder() {
        return new LinkedTreeBuilder();
    }
}
