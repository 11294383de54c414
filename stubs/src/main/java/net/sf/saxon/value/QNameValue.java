/* Part of the engine stand-in: an xs:QName (or xs:NOTATION) value. */
package net.sf.saxon.value;

import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;

/**
 * xs:QName; with an xs:NOTATION type label it is a NOTATION value.
 */
public class QNameValue extends QualifiedNameValue {

    public QNameValue(String prefix, String uri, String localName) {
        this(prefix, uri, localName, BuiltInAtomicType.QNAME);
    }

    public QNameValue(String prefix, String uri, String localName, AtomicType type) {
        this.prefix = (prefix == null ? "" : prefix);
        this.uri = (uri == null ? "" : uri);
        this.localName = localName;
        typeLabel = type;
    }
}
