/* Part of the engine stand-in: the document node of the linked tree. */
package net.sf.saxon.tree;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * The document node of a linked tree. A tree built without a document node (a parentless
 * element) still hangs from an "imaginary" document node, which navigation does not show.
 */
public class DocumentImpl extends ParentNodeImpl implements DocumentInfo {

    Configuration config;
    private String systemId;
    private String baseURI;
    private boolean imaginary;
    private static int nextNumber = 0;
    /**
     * The number comes from a static counter shared by all documents; Saxon takes it from the
     * Configuration's allocator.
     */
    final int documentNumber = nextNumber++;

    public DocumentImpl() {
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** Mark this document node as a holder for a parentless element, invisible to navigation */
    public void setImaginary(boolean imaginary) {
        this.imaginary = imaginary;
    }

    public boolean isImaginary() {
        return imaginary;
    }

    public int getNodeKind() {
        return Type.DOCUMENT;
    }

    public int getTypeAnnotation() {
        return StandardNames.XS_UNTYPED;
    }

    public String getSystemId() {
        return systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI != null ? baseURI : systemId;
    }

    public int getLineNumber() {
        return -1;
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        out.startDocument(0);
        copyChildren(out, whichNamespaces, copyAnnotations, locationId);
        out.endDocument();
    }
}
