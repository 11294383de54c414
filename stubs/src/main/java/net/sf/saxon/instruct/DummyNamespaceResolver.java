/* Part of the engine stand-in: a namespace resolver knowing only the xml prefix and the empty prefix. */
package net.sf.saxon.instruct;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.om.NamespaceResolver;

/**
 * Resolves only the "xml" prefix and the empty prefix (no namespace).
 */
public final class DummyNamespaceResolver implements NamespaceResolver {

    private static final DummyNamespaceResolver THE_INSTANCE = new DummyNamespaceResolver();

    private DummyNamespaceResolver() {
    }

    public static DummyNamespaceResolver getInstance() {
        return THE_INSTANCE;
    }

    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.length() == 0) {
            return "";
        } else if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        return null;
    }

    public Iterator iteratePrefixes() {
        return Arrays.asList(new String[]{"", "xml"}).iterator();
    }
}
