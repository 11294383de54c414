/* Part of the engine stand-in: a value of type xs:QName or xs:NOTATION. */
package net.sf.saxon.value;

/**
 * A name with prefix, namespace URI and local part.
 */
public abstract class QualifiedNameValue extends AtomicValue {

    protected String prefix;
    protected String uri;
    protected String localName;

    public String getPrefix() {
        return prefix;
    }

    public String getNamespaceURI() {
        return uri;
    }

    public String getLocalName() {
        return localName;
    }

    /** The lexical form prefix:local */
    public String getStringValue() {
        return prefix.length() == 0 ? localName : prefix + ':' + localName;
    }

    /** The name as {uri}local */
    public String getClarkName() {
        return uri.length() == 0 ? localName : '{' + uri + '}' + localName;
    }

    /** Names are equal when URI and local part are; the prefix does not count */
    public Comparable getSchemaComparable() {
        return getPrimitiveType().getFingerprint() + getClarkName();
    }
}
