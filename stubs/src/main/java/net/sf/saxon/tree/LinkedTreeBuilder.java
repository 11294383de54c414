/* Part of the engine stand-in: builds a linked tree from events. */
package net.sf.saxon.tree;

import net.sf.saxon.event.Builder;
import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.om.AttributeCollectionImpl;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;

/**
 * Builds a linked tree (DocumentImpl, ElementImpl, ...) from Receiver events. Without a
 * startDocument event the root is a parentless element.
 */
public class LinkedTreeBuilder extends Builder {

    private NodeFactory nodeFactory;
    private DocumentImpl document;
    private ParentNodeImpl currentNode;
    private ElementImpl lastCompletedElement;
    private int sequence = 0;

    // the start tag being received
    private int pendingNameCode = -1;
    private int pendingTypeCode;
    private int pendingLocationId;
    private AttributeCollectionImpl pendingAttributes;
    private int[] pendingNamespaces = new int[8];
    private int pendingNamespaceCount;
    private StringBuffer text = new StringBuffer();

    public LinkedTreeBuilder() {
    }

    /** Set the factory that makes the element nodes */
    public void setNodeFactory(NodeFactory factory) {
        nodeFactory = factory;
    }

    private NamePool getNamePool() {
        return config == null ? NamePool.getDefaultNamePool() : config.getNamePool();
    }

    public void open() throws XPathException {
        currentNode = null;
        document = null;
        lastCompletedElement = null;
        text.setLength(0);
    }

    private DocumentImpl makeDocument(boolean imaginary) {
        DocumentImpl doc = new DocumentImpl();
        doc.setConfiguration(config);
        doc.setSystemId(systemId);
        doc.setImaginary(imaginary);
        return doc;
    }

    public void startDocument(int properties) throws XPathException {
        document = makeDocument(false);
        currentNode = document;
        currentRoot = document;
    }

    public void endDocument() throws XPathException {
        flushText();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        flushPending();
        flushText();
        pendingNameCode = nameCode;
        pendingTypeCode = typeCode <= 0 ? StandardNames.XS_UNTYPED : typeCode;
        pendingLocationId = locationId;
        pendingAttributes = new AttributeCollectionImpl(getNamePool());
        pendingNamespaceCount = 0;
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        if (pendingNamespaceCount == pendingNamespaces.length) {
            int[] n = new int[pendingNamespaceCount * 2];
            System.arraycopy(pendingNamespaces, 0, n, 0, pendingNamespaceCount);
            pendingNamespaces = n;
        }
        pendingNamespaces[pendingNamespaceCount++] = namespaceCode;
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        pendingAttributes.addAttribute(nameCode, typeCode <= 0 ? StandardNames.XS_UNTYPED_ATOMIC : typeCode,
                value.toString(), locationId, properties);
    }

    public void startContent() throws XPathException {
        flushPending();
    }

    /** Create the element whose start tag has been received */
    private void flushPending() {
        if (pendingNameCode == -1) {
            return;
        }
        if (currentNode == null) {
            document = makeDocument(true);
            currentNode = document;
        }
        ElementImpl e = nodeFactory == null ? new ElementImpl() : nodeFactory.makeElementNode(pendingNameCode);
        currentNode.addChild(e);
        for (int i = 0; i < pendingNamespaceCount; i++) {
            e.addNamespace(pendingNamespaces[i]);
        }
        String sysId = systemId;
        int line = -1;
        LocationProvider locator = pipe == null ? null : pipe.getLocationProvider();
        if (locator != null) {
            String s = locator.getSystemId(pendingLocationId);
            if (s != null) {
                sysId = s;
            }
            if (lineNumbering) {
                line = locator.getLineNumber(pendingLocationId);
            }
        }
        e.initialise(pendingNameCode, pendingTypeCode, pendingAttributes, currentNode, sysId, line, sequence++);
        if (currentRoot == null) {
            currentRoot = e;
        }
        currentNode = e;
        pendingNameCode = -1;
    }

    private void flushText() {
        if (text.length() > 0 && currentNode != null) {
            currentNode.addChild(new TextImpl(text.toString()));
        }
        text.setLength(0);
    }

    public void endElement() throws XPathException {
        flushPending();
        flushText();
        lastCompletedElement = (ElementImpl)currentNode;
        currentNode = currentNode.parent;
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        flushPending();
        if (currentNode != null) {
            text.append(chars);
        }
    }

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {
        flushPending();
        flushText();
        if (currentNode != null) {
            currentNode.addChild(new ProcInstImpl(getNamePool().allocate("", "", name), data.toString()));
        }
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        flushPending();
        flushText();
        if (currentNode != null) {
            currentNode.addChild(new CommentImpl(content.toString()));
        }
    }

    public void close() throws XPathException {
        flushPending();
        flushText();
    }

    /** Get the element whose endElement event came last */
    public NodeInfo getLastCompletedElement() {
        return lastCompletedElement;
    }

    /** Forget the tree, so the builder can be used again */
    public void reset() {
        currentRoot = null;
        currentNode = null;
        document = null;
        lastCompletedElement = null;
        pendingNameCode = -1;
        text.setLength(0);
    }
}
