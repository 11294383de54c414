/* Part of the engine stand-in: a changeable list of attributes, used by the tree and the builders. */
package net.sf.saxon.om;

import java.util.ArrayList;

/**
 * An AttributeCollection that can be added to and changed.
 */
public class AttributeCollectionImpl implements AttributeCollection {

    private NamePool pool;
    private ArrayList list = new ArrayList(4);

    private static class Att {
        int nameCode;
        int typeCode;
        String value;
        int locationId;
        int properties;
    }

    public AttributeCollectionImpl(NamePool pool) {
        this.pool = pool;
    }

    private Att att(int index) {
        return (Att)list.get(index);
    }

    /** Add an attribute to the end */
    public void addAttribute(int nameCode, int typeCode, String value, int locationId, int properties) {
        Att a = new Att();
        a.nameCode = nameCode;
        a.typeCode = typeCode;
        a.value = value;
        a.locationId = locationId;
        a.properties = properties;
        list.add(a);
    }

    /** Replace the attribute at an index */
    public void setAttribute(int index, int nameCode, int typeCode, String value, int locationId, int properties) {
        Att a = att(index);
        a.nameCode = nameCode;
        a.typeCode = typeCode;
        a.value = value;
        a.locationId = locationId;
        a.properties = properties;
    }

    public void removeAttribute(int index) {
        list.remove(index);
    }

    public void setTypeAnnotation(int index, int typeCode) {
        att(index).typeCode = typeCode;
    }

    public void setValue(int index, String value) {
        att(index).value = value;
    }

    public void renameAttribute(int index, int nameCode) {
        att(index).nameCode = nameCode;
    }

    public void clear() {
        list.clear();
    }

    public int getLength() {
        return list.size();
    }

    public int getNameCode(int index) {
        return att(index).nameCode;
    }

    public int getFingerprint(int index) {
        return att(index).nameCode & NamePool.FP_MASK;
    }

    public int getTypeAnnotation(int index) {
        return att(index).typeCode;
    }

    public int getLocationId(int index) {
        return att(index).locationId;
    }

    public int getProperties(int index) {
        return att(index).properties;
    }

    public String getPrefix(int index) {
        return pool.getPrefix(getNameCode(index));
    }

    public String getQName(int index) {
        return pool.getDisplayName(getNameCode(index));
    }

    public String getLocalName(int index) {
        return pool.getLocalName(getNameCode(index));
    }

    public String getURI(int index) {
        return pool.getURI(getNameCode(index));
    }

    public String getValue(int index) {
        return att(index).value;
    }

    public int getIndex(String uri, String localName) {
        return getIndexByFingerprint(pool.getFingerprint(uri, localName));
    }

    public int getIndexByFingerprint(int fingerprint) {
        if (fingerprint < 0) {
            return -1;
        }
        for (int i = 0; i < list.size(); i++) {
            if (getFingerprint(i) == fingerprint) {
                return i;
            }
        }
        return -1;
    }

    public String getValue(String uri, String localName) {
        int i = getIndex(uri, localName);
        return i < 0 ? null : getValue(i);
    }

    public String getValueByFingerprint(int fingerprint) {
        int i = getIndexByFingerprint(fingerprint);
        return i < 0 ? null : getValue(i);
    }

    public boolean isId(int index) {
        int tc = getTypeAnnotation(index) & NamePool.FP_MASK;
        return (getProperties(index) & 0x800) != 0 || getFingerprint(index) == StandardNames.XML_ID
                || tc == StandardNames.XS_ID;
    }

    public boolean isIdref(int index) {
        int tc = getTypeAnnotation(index) & NamePool.FP_MASK;
        return (getProperties(index) & 0x1000) != 0 || tc == StandardNames.XS_IDREF || tc == StandardNames.XS_IDREFS;
    }
}
