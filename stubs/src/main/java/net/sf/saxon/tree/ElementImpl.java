/* Part of the engine stand-in: an element node of the linked tree (base of the schema-document elements). */
package net.sf.saxon.tree;

import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;

import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * An element node: name, type annotation, attributes, namespace declarations and children.
 */
public class ElementImpl extends ParentNodeImpl {

    protected int nameCode;
    protected int typeCode = StandardNames.XS_UNTYPED;
    protected AttributeCollectionImpl attributeList = new AttributeCollectionImpl(NamePool.getDefaultNamePool());
    protected int[] namespaceList = new int[0];
    protected String systemId;
    protected int lineNumber = -1;
    protected int sequence;

    public ElementImpl() {
    }

    /**
     * Set the element's name, annotation, attributes and place. The builder calls this after
     * attaching the element to its parent and adding its namespace declarations.
     */
    public void initialise(int nameCode, int typeCode, AttributeCollection atts, NodeInfo parent,
                           String systemId, int lineNumber, int sequence) {
        this.nameCode = nameCode;
        this.typeCode = typeCode;
        if (parent != null && this.parent == null) {
            ((ParentNodeImpl)parent).addChild(this);
        }
        if (atts instanceof AttributeCollectionImpl) {
            attributeList = (AttributeCollectionImpl)atts;
        } else {
            attributeList = new AttributeCollectionImpl(getNamePool());
            for (int i = 0; atts != null && i < atts.getLength(); i++) {
                attributeList.addAttribute(atts.getNameCode(i), atts.getTypeAnnotation(i), atts.getValue(i),
                        atts.getLocationId(i), atts.getProperties(i));
            }
        }
        this.systemId = systemId;
        this.lineNumber = lineNumber;
        this.sequence = sequence;
    }

    public int getNodeKind() {
        return Type.ELEMENT;
    }

    public int getNameCode() {
        return nameCode;
    }

    public int getTypeAnnotation() {
        return typeCode;
    }

    public boolean isId() {
        return (typeCode & NamePool.FP_MASK) == StandardNames.XS_ID;
    }

    public boolean isIdref() {
        int tc = typeCode & NamePool.FP_MASK;
        return tc == StandardNames.XS_IDREF || tc == StandardNames.XS_IDREFS;
    }

    public String getSystemId() {
        return systemId != null ? systemId : super.getSystemId();
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    /** The base URI: xml:base resolved against the parent's base URI or the entity's system id */
    public String getBaseURI() {
        String base = parent == null ? null : parent.getBaseURI();
        if (systemId != null && (base == null || (parent != null && !systemId.equals(parent.getSystemId())))) {
            base = systemId;
        }
        String xmlBase = attributeList == null ? null : attributeList.getValueByFingerprint(StandardNames.XML_BASE);
        if (xmlBase != null) {
            try {
                base = base == null ? xmlBase : new URI(base).resolve(xmlBase).toString();
            } catch (Exception e) {
                base = xmlBase;
            }
        }
        return base;
    }

    /** Get the attributes of this element */
    public AttributeCollection getAttributeList() {
        return attributeList;
    }

    public String getAttributeValue(int fingerprint) {
        return attributeList.getValueByFingerprint(fingerprint);
    }

    /** Get the value of an attribute, or null */
    public String getAttributeValue(String uri, String localName) {
        return attributeList.getValue(uri, localName);
    }

    void addAttributes(ArrayList list) {
        for (int i = 0; i < attributeList.getLength(); i++) {
            list.add(new AttributeImpl(this, attributeList.getNameCode(i)));
        }
    }

    // namespaces

    /** Add a namespace declaration (a namespace code) to this element, replacing one for the same prefix */
    public void addNamespace(int nsCode) {
        for (int i = 0; i < namespaceList.length; i++) {
            if ((namespaceList[i] >> 16) == (nsCode >> 16)) {
                namespaceList[i] = nsCode;
                return;
            }
        }
        int[] n = new int[namespaceList.length + 1];
        System.arraycopy(namespaceList, 0, n, 0, namespaceList.length);
        n[namespaceList.length] = nsCode;
        namespaceList = n;
    }

    /** Find the declaration of a prefix code here or on an ancestor element, or -1 */
    private int findDeclaration(int prefixCode) {
        for (NodeInfo n = this; n instanceof ElementImpl; n = n.getParent()) {
            int[] list = ((ElementImpl)n).namespaceList;
            for (int i = 0; i < list.length; i++) {
                if ((list[i] >> 16) == prefixCode) {
                    return list[i];
                }
            }
        }
        return -1;
    }

    /**
     * Get the URI bound to a prefix in scope on this element. With useDefault false, the empty
     * prefix gives "". Returns null for an undeclared prefix.
     */
    public String getURIForPrefix(String prefix, boolean useDefault) {
        if ("xml".equals(prefix)) {
            return StandardNames.XML;
        }
        if (prefix.length() == 0 && !useDefault) {
            return "";
        }
        NamePool pool = getNamePool();
        int pc = pool.getCodeForPrefix(prefix);
        int code = pc < 0 ? -1 : findDeclaration(pc);
        if (code != -1) {
            String uri = pool.getURIFromNamespaceCode(code);
            return uri.length() == 0 && prefix.length() != 0 ? null : uri;
        }
        // a binding used by an element name but never declared
        for (NodeInfo n = this; n instanceof ElementImpl; n = n.getParent()) {
            if (n.getPrefix().equals(prefix)) {
                return n.getURI();
            }
        }
        return prefix.length() == 0 ? "" : null;
    }

    /** Get the namespace codes of all bindings in scope (undeclarations excluded) */
    public int[] getInScopeNamespaceCodes() {
        ArrayList codes = new ArrayList();
        ArrayList seen = new ArrayList();
        for (NodeInfo n = this; n instanceof ElementImpl; n = n.getParent()) {
            int[] list = ((ElementImpl)n).namespaceList;
            for (int i = 0; i < list.length; i++) {
                Integer prefix = Integer.valueOf(list[i] >> 16);
                if (!seen.contains(prefix)) {
                    seen.add(prefix);
                    if ((list[i] & 0xffff) != 0) {
                        codes.add(Integer.valueOf(list[i]));
                    }
                }
            }
        }
        int[] result = new int[codes.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer)codes.get(i)).intValue();
        }
        return result;
    }

    /** Iterate over the prefixes in scope (Strings; "" for a default namespace), including "xml" */
    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();
        int[] codes = getInScopeNamespaceCodes();
        ArrayList prefixes = new ArrayList();
        for (int i = 0; i < codes.length; i++) {
            prefixes.add(pool.getPrefixFromNamespaceCode(codes[i]));
        }
        prefixes.add("xml");
        return prefixes.iterator();
    }

    /** Make sure the prefix of a name is bound to its URI on this element */
    void fixNamespace(int nc, boolean isAttribute) {
        NamePool pool = getNamePool();
        String prefix = pool.getPrefix(nc);
        String uri = pool.getURI(nc);
        if ((isAttribute && prefix.length() == 0) || "xml".equals(prefix)) {
            return;
        }
        int pc = pool.getCodeForPrefix(prefix);
        int code = findDeclaration(pc);
        String declared = code == -1 ? "" : pool.getURIFromNamespaceCode(code);
        if (!uri.equals(declared)) {
            addNamespace(pool.allocateNamespaceCode(prefix, uri));
        }
    }

    // copying

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        if (out instanceof CopyInformee) {
            ((CopyInformee)out).notifyElementNode(this);
        }
        out.startElement(nameCode, copyAnnotations ? typeCode : StandardNames.XS_UNTYPED, locationId, 0);
        NamePool pool = getNamePool();
        int[] codes = whichNamespaces == ALL_NAMESPACES ? getInScopeNamespaceCodes()
                : (whichNamespaces == LOCAL_NAMESPACES ? namespaceList : new int[0]);
        ArrayList emitted = new ArrayList();
        for (int i = 0; i < codes.length; i++) {
            out.namespace(codes[i], 0);
            emitted.add(Integer.valueOf(codes[i] >> 16));
        }
        int n = attributeList.getLength();
        for (int i = -1; i < n; i++) {
            int nc = i < 0 ? nameCode : attributeList.getNameCode(i);
            String prefix = pool.getPrefix(nc);
            if ((prefix.length() == 0 && (i >= 0 || pool.getURI(nc).length() == 0)) || "xml".equals(prefix)) {
                continue;
            }
            int nsCode = pool.getNamespaceCode(nc);
            Integer pc = Integer.valueOf(nsCode >> 16);
            if (emitted.contains(pc)) {
                continue;
            }
            if (whichNamespaces == LOCAL_NAMESPACES && findDeclaration(nsCode >> 16) == nsCode) {
                continue;
            }
            out.namespace(nsCode, 0);
            emitted.add(pc);
        }
        for (int i = 0; i < n; i++) {
            out.attribute(attributeList.getNameCode(i),
                    copyAnnotations ? attributeList.getTypeAnnotation(i) : StandardNames.XS_UNTYPED_ATOMIC,
                    attributeList.getValue(i), locationId,
                    copyAnnotations ? attributeList.getProperties(i) & 0x1800 : 0);
        }
        out.startContent();
        copyChildren(out, whichNamespaces == NO_NAMESPACES ? NO_NAMESPACES : LOCAL_NAMESPACES,
                copyAnnotations, locationId);
        out.endElement();
    }

    // mutation

    public void setTypeAnnotation(int typeCode) {
        this.typeCode = typeCode;
    }

    /** Mark this element and its ancestors as no longer validated (xs:anyType, unless untyped) */
    public void removeTypeAnnotation() {
        if (typeCode != StandardNames.XS_UNTYPED) {
            typeCode = StandardNames.XS_ANY_TYPE;
        }
        NodeInfo p = getParent();
        if (p instanceof ElementImpl) {
            ((ElementImpl)p).removeTypeAnnotation();
        }
    }

    public void putAttribute(int nameCode, int typeCode, CharSequence value, int properties) {
        int i = attributeList.getIndexByFingerprint(nameCode & NamePool.FP_MASK);
        if (i < 0) {
            attributeList.addAttribute(nameCode, typeCode, value.toString(), 0, properties);
        } else {
            attributeList.setAttribute(i, nameCode, typeCode, value.toString(), 0, properties);
        }
        fixNamespace(nameCode, true);
    }

    public void removeAttribute(int nameCode) {
        int i = attributeList.getIndexByFingerprint(nameCode & NamePool.FP_MASK);
        if (i >= 0) {
            attributeList.removeAttribute(i);
        }
    }

    public void rename(int newNameCode) {
        nameCode = newNameCode;
        fixNamespace(newNameCode, false);
    }

    /** Rename an attribute (used by AttributeImpl) */
    void renameAttribute(int oldNameCode, int newNameCode) {
        int i = attributeList.getIndexByFingerprint(oldNameCode & NamePool.FP_MASK);
        if (i >= 0) {
            attributeList.renameAttribute(i, newNameCode);
            fixNamespace(newNameCode, true);
        }
    }
}
