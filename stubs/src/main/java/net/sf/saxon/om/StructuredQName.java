/* Part of the engine stand-in: a QName held as prefix, URI and local name. */
package net.sf.saxon.om;

import net.sf.saxon.trans.XPathException;

/**
 * An expanded QName with its prefix. Equality ignores the prefix.
 */
public class StructuredQName {

    private String prefix;
    private String uri;
    private String localName;

    public StructuredQName(String prefix, String uri, String localName) {
        this.prefix = prefix == null ? "" : prefix;
        this.uri = uri == null ? "" : uri;
        this.localName = localName;
    }

    /** Make a name from Clark notation, {uri}local or local */
    public static StructuredQName fromClarkName(String expandedName) {
        if (expandedName.startsWith("{")) {
            int end = expandedName.indexOf('}');
            return new StructuredQName("", expandedName.substring(1, end), expandedName.substring(end + 1));
        }
        return new StructuredQName("", "", expandedName);
    }

    /** Make a name from a lexical QName, resolving the prefix */
    public static StructuredQName fromLexicalQName(CharSequence lexicalName, boolean useDefault,
                                                   NameChecker checker, NamespaceResolver resolver)
            throws XPathException {
        String[] parts;
        try {
            parts = checker.getQNameParts(lexicalName.toString().trim());
        } catch (QNameException e) {
            throw new XPathException(e.getMessage(), "FOCA0002");
        }
        String uri = resolver.getURIForPrefix(parts[0], useDefault);
        if (uri == null) {
            throw new XPathException("Namespace prefix '" + parts[0] + "' has not been declared", "FONS0004");
        }
        return new StructuredQName(parts[0], uri, parts[1]);
    }

    /** Make a name from a name code in a pool */
    public StructuredQName(NamePool pool, int nameCode) {
        this(pool.getPrefix(nameCode), pool.getURI(nameCode), pool.getLocalName(nameCode));
    }

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalName() {
        return localName;
    }

    public String getDisplayName() {
        return prefix.length() == 0 ? localName : prefix + ':' + localName;
    }

    public String getClarkName() {
        return uri.length() == 0 ? localName : '{' + uri + '}' + localName;
    }

    /** Allocate a name code for this name in a pool */
    public int allocateNameCode(NamePool pool) {
        return pool.allocate(prefix, uri, localName);
    }

    public boolean equals(Object other) {
        return other instanceof StructuredQName && localName.equals(((StructuredQName)other).localName)
                && uri.equals(((StructuredQName)other).uri);
    }

    public int hashCode() {
        return localName.hashCode() ^ uri.hashCode();
    }

    public String toString() {
        return getDisplayName();
    }
}
