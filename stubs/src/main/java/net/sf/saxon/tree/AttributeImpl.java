/* Part of the engine stand-in: an attribute node of the linked tree (a view of one entry of its element's attribute list). */
package net.sf.saxon.tree;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * An attribute node. It stands for the attribute with its fingerprint on its element, so two
 * AttributeImpl objects for the same attribute are equal.
 */
public class AttributeImpl extends NodeImpl {

    private int nameCode;
    private int orphanType;
    private String orphanValue;     // set for a parentless attribute made on its own

    public AttributeImpl(ElementImpl element, int nameCode) {
        this.parent = element;
        this.nameCode = nameCode;
    }

    /** Make a parentless attribute node */
    public AttributeImpl(int nameCode, int typeCode, String value) {
        this.nameCode = nameCode;
        orphanType = (typeCode <= 0 ? 631 : typeCode);
        orphanValue = value;
    }

    private int attIndex() {
        return parent == null ? -1
                : ((ElementImpl)parent).attributeList.getIndexByFingerprint(nameCode & NamePool.FP_MASK);
    }

    private AttributeCollectionImpl atts() {
        return ((ElementImpl)parent).attributeList;
    }

    int getSiblingPosition() {
        return Integer.MIN_VALUE / 2 + attIndex();
    }

    public int getNodeKind() {
        return Type.ATTRIBUTE;
    }

    public int getNameCode() {
        return nameCode;
    }

    public CharSequence getStringValueCS() {
        int i = attIndex();
        return i >= 0 ? atts().getValue(i) : orphanValue != null ? orphanValue : "";
    }

    public int getTypeAnnotation() {
        int i = attIndex();
        return i >= 0 ? atts().getTypeAnnotation(i) : orphanValue != null ? orphanType : super.getTypeAnnotation();
    }

    public boolean isId() {
        int i = attIndex();
        return i >= 0 && atts().isId(i);
    }

    public boolean isIdref() {
        int i = attIndex();
        return i >= 0 && atts().isIdref(i);
    }

    public boolean equals(Object other) {
        if (parent == null) {
            return other == this;
        }
        return other instanceof AttributeImpl && ((AttributeImpl)other).parent == parent
                && ((((AttributeImpl)other).nameCode ^ nameCode) & NamePool.FP_MASK) == 0;
    }

    public int hashCode() {
        return System.identityHashCode(parent) ^ (nameCode & NamePool.FP_MASK);
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        int i = attIndex();
        out.attribute(nameCode, copyAnnotations ? getTypeAnnotation() : 631, getStringValueCS(), locationId,
                copyAnnotations && i >= 0 ? atts().getProperties(i) & 0x1800 : 0);
    }

    // mutation

    public void setTypeAnnotation(int typeCode) {
        int i = attIndex();
        if (i >= 0) {
            atts().setTypeAnnotation(i, typeCode);
        }
    }

    public void removeTypeAnnotation() {
        setTypeAnnotation(631);
        if (parent != null) {
            parent.removeTypeAnnotation();
        }
    }

    public void insertSiblings(NodeInfo[] source, boolean before, boolean inherit) {
        throw new IllegalStateException("An attribute has no siblings");
    }

    public void delete() {
        if (parent != null) {
            parent.removeAttribute(nameCode);
            parent = null;
        }
    }

    /** Replace this attribute by the attributes in the replacement */
    public void replace(NodeInfo[] replacement, boolean inherit) {
        ElementImpl element = (ElementImpl)parent;
        delete();
        for (int i = 0; i < replacement.length; i++) {
            NodeInfo att = replacement[i];
            element.putAttribute(att.getNameCode(), att.getTypeAnnotation(), att.getStringValueCS(), 0);
        }
    }

    public void replaceStringValue(CharSequence stringValue) {
        int i = attIndex();
        if (i >= 0) {
            atts().setValue(i, stringValue.toString());
        }
    }

    public void rename(int newNameCode) {
        if (parent != null) {
            ((ElementImpl)parent).renameAttribute(nameCode, newNameCode);
        }
        nameCode = newNameCode;
    }
}
