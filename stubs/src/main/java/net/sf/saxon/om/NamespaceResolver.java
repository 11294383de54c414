/* Part of the engine stand-in: maps namespace prefixes to URIs. */
package net.sf.saxon.om;

import java.util.Iterator;

/**
 * Maps namespace prefixes to namespace URIs.
 */
public interface NamespaceResolver {

    /**
     * Get the URI bound to a prefix; "" for the empty prefix when useDefault is false;
     * null if the prefix is not declared.
     */
    String getURIForPrefix(String prefix, boolean useDefault);

    /** Iterate over the declared prefixes (Strings) */
    Iterator iteratePrefixes();
}
