/* Part of the engine stand-in: holds the key definitions and indexes of a run (no indexes are built). */
package net.sf.saxon.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;

/**
 * The keys (xsl:key) of an executable and their per-document indexes; the stand-in builds none.
 */
public class KeyManager {

    private Configuration config;

    public KeyManager(Configuration config) {
        this.config = config;
    }

    /**
     * Drop the indexes built for a document, because the document has changed.
     */
    public void clearDocumentIndexes(DocumentInfo doc) {
    }

    /** Get the nodes of a document that have a given value for a named key */
    public SequenceIterator selectByKey(StructuredQName keyName, DocumentInfo doc, AtomicValue value,
                                        XPathContext context) throws XPathException {
        // Throws here; Saxon builds the document's index for the key on first use and looks the
        // value up.
        throw new UnsupportedOperationException("The engine stand-in builds no key indexes");
    }
}
