/* Part of the engine stand-in: holds the key definitions and indexes of a run (no indexes are built). */
package net.sf.saxon.trans;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.DocumentInfo;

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
}
