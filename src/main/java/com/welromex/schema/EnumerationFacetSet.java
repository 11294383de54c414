package com.welromex.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QualifiedNameValue;
import net.sf.saxon.value.Value;

/**
 * This class contains a consolidated representation of all the enumeration facets for a user-defined type.
 * It is possible to have enumerations for a type that are incompatible with the base type,
 * so testing at compile time is not possible. But it does allow us to test a single value
 * very efficiently for an enumerated type containing a large number of enumeration values, such
 * as the list of ISO country codes.
 */

public class EnumerationFacetSet extends Facet {

    /**
     * addEnumerationValue fills all three collections together. The set gives quick membership
     * tests, while the lists keep the values in the order they were added, including duplicates.
     */
    HashSet allowedValues = new HashSet(20);   // contains atomic values/lists of atomic values in canonical representation
    List allowedTypedValues = new ArrayList(20);
    List stringValues = new ArrayList(20);     // contains String objects for re-use, like String.intern() but quicker

    public String getName() {
        return ENUMERATION;
    }

    /**
     * Method not supported
     */

    public void setValue(String value) throws SchemaException {
        throw new UnsupportedOperationException("setValue");
    }

    public void addEnumerationValue(Value val, String stringValue) {
        allowedTypedValues.add(val);
        // Values are hashed by their schema-comparable form, so values equal in the schema match
        // even when written differently, e.g. 1 and 01 for an integer type.
        allowedValues.add(val.getSchemaComparable());
        stringValues.add(stringValue);
    }

    public String getValue() {
        FastStringBuffer sb = new FastStringBuffer(80);
        Iterator iter = allowedTypedValues.iterator();
        while (iter.hasNext()) {
            Value v = (Value)iter.next();
            try {
                sb.append(v.getStringValue());
            } catch (XPathException e) {
                // A value that cannot produce a string is shown with a marker rather than failing
                // the whole listing.
                sb.append("**ERROR-VALUE**");
            }
            sb.append(", ");
        }
        // Removes the trailing separator; e.g. the values a and b give "a, b".
        sb.setLength(sb.length()-2);
        return sb.toString();
    }

    public void checkFacetRestriction(UserSimpleType type, SimpleType base) throws SchemaException {
        return;  // already done
    }

    /**
     * Test an atomic value
     */

    public boolean testAtomicValue(AtomicValue val) {
        return allowedValues.contains(val.getSchemaComparable());
    }

    /**
     * Test a list value
     */

    public boolean testListValue(Value val) {
        // The whole list value is looked up as a single entry, not item by item.
        return allowedValues.contains(val.getSchemaComparable());
    }

    /**
     * Returns the stored string equal to value, or else value itself. This is a linear scan, so
     * its cost grows with the number of enumeration values.
     */
    public String getSharedInstance(String value) {
        Iterator iter = stringValues.iterator();
        while (iter.hasNext()) {
            String s = (String)iter.next();
            if (s.equals(value)) {
                return s;
            }
        }
        return value;
    }
    /**
     * Serialize each enumeration value as a separate enumeration element, declaring
     * any namespaces used by QName values
     */

    public void serializeFacet(SchemaModelSerializer serializer) throws XPathException {
        Iterator values = allowedTypedValues.iterator();
        while (values.hasNext()) {
            Value v = (Value)values.next();

            serializer.startElement("enumeration");
            boolean namespaceSensitive = false;
            SequenceIterator iter = v.iterate();
            while (true) {
                // The iterator signals the end of the sequence by returning null.
                AtomicValue av = (AtomicValue)iter.next();
                if (av == null) {
                    break;
                }
                // Each QName prefix is declared so that the value attribute can be read back with
                // the same bindings. namespaceSensitive flags such values.
                if (av instanceof QualifiedNameValue) {
                    String prefix = ((QualifiedNameValue)av).getPrefix();
                    String uri = ((QualifiedNameValue)av).getNamespaceURI();
                    serializer.declareNamespace(prefix, uri);
                    namespaceSensitive = true;
                }
            }
            serializer.emitAttribute("value", v.getStringValue());
            if (namespaceSensitive) {
                serializer.emitAttribute("namespaceSensitive", "true");
            }
            serializer.endElement();
        }

    }

}
