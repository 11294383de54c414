/* Part of the engine stand-in: the attributes of an element. */
package net.sf.saxon.om;

/**
 * The list of attributes of an element, by index from 0.
 */
public interface AttributeCollection {

    int getLength();

    int getNameCode(int index);

    int getFingerprint(int index);

    int getTypeAnnotation(int index);

    int getLocationId(int index);

    /** Properties of the attribute (as passed in the attribute event) */
    int getProperties(int index);

    String getPrefix(int index);

    /** Lexical name (prefix:local) */
    String getQName(int index);

    String getLocalName(int index);

    String getURI(int index);

    String getValue(int index);

    /** Index of the attribute with this URI and local name, or -1 */
    int getIndex(String uri, String localName);

    /** Index of the attribute with this fingerprint, or -1 */
    int getIndexByFingerprint(int fingerprint);

    /** Value of the attribute with this URI and local name, or null */
    String getValue(String uri, String localName);

    /** Value of the attribute with this fingerprint, or null */
    String getValueByFingerprint(int fingerprint);

    boolean isId(int index);

    boolean isIdref(int index);
}
