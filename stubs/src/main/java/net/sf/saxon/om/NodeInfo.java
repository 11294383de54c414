/* Part of the engine stand-in: a node in a tree. */
package net.sf.saxon.om;

import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;

/**
 * A node in a tree. Node kinds are the constants of net.sf.saxon.type.Type.
 */
public interface NodeInfo extends Item, Source, SourceLocator {

    /** copy no namespaces */
    int NO_NAMESPACES = 0;
    /** copy the namespaces declared on the node */
    int LOCAL_NAMESPACES = 1;
    /** copy all in-scope namespaces */
    int ALL_NAMESPACES = 2;

    int getNodeKind();

    /** Test whether this is the same node as another */
    boolean isSameNodeInfo(NodeInfo other);

    /** Compare document order: -1 if this is before other, 0 if the same node, +1 if after */
    int compareOrder(NodeInfo other);

    String getBaseURI();

    int getLineNumber();

    Configuration getConfiguration();

    NamePool getNamePool();

    /** Name code of the node, or -1 if it has no name */
    int getNameCode();

    /** Fingerprint of the node's name, or -1 if it has no name */
    int getFingerprint();

    String getLocalPart();

    String getURI();

    String getPrefix();

    String getDisplayName();

    /** Type annotation (a type fingerprint) */
    int getTypeAnnotation();

    NodeInfo getParent();

    /** The root of the tree (document or parentless element) */
    NodeInfo getRoot();

    /** The document node at the root, or null if the root is not a document */
    DocumentInfo getDocumentRoot();

    AxisIterator iterateAxis(byte axisNumber);

    AxisIterator iterateAxis(byte axisNumber, NodeTest nodeTest);

    /** The value of an attribute of this element, or null */
    String getAttributeValue(int fingerprint);

    /** The typed value of the node, as an iterator over atomic values */
    SequenceIterator getTypedValue() throws XPathException;

    boolean isId();

    boolean isIdref();

    /**
     * Copy the node to a Receiver.
     * @param out the destination
     * @param whichNamespaces NO_NAMESPACES, LOCAL_NAMESPACES or ALL_NAMESPACES
     * @param copyAnnotations true to keep type annotations
     * @param locationId location passed with the events
     */
    void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException;
}
