/* Part of the engine stand-in: holds a start tag until startContent so later stages can read it. */
package net.sf.saxon.event;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;

/**
 * Buffers the namespaces and attributes of a start tag until startContent(), so that a later
 * stage (e.g. the xsi: attribute handler) can look at all of them first. It also resolves
 * prefixes against the namespaces in scope, including those of the buffered start tag.
 */
public class StartTagBuffer extends ProxyReceiver implements NamespaceResolver {

    private int elementNameCode;
    private int elementTypeCode;
    private int elementLocationId;
    private int elementProperties;
    private boolean inStartTag = false;
    private List namespaces = new ArrayList();
    private List attributes = new ArrayList();
    private List inScope = new ArrayList();         // namespace codes of all open elements
    private List declaredCounts = new ArrayList();  // how many each open element declared

    public StartTagBuffer() {
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        elementNameCode = nameCode;
        elementTypeCode = typeCode;
        elementLocationId = locationId;
        elementProperties = properties;
        namespaces.clear();
        attributes.clear();
        inStartTag = true;
        declaredCounts.add(new Integer(0));
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        inScope.add(new Integer(namespaceCode));
        int last = declaredCounts.size() - 1;
        if (last >= 0) {
            declaredCounts.set(last, new Integer(((Integer)declaredCounts.get(last)).intValue() + 1));
        }
        if (inStartTag) {
            namespaces.add(new int[]{namespaceCode, properties});
        } else {
            nextReceiver.namespace(namespaceCode, properties);
        }
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        if (inStartTag) {
            attributes.add(new Object[]{new int[]{nameCode, typeCode, locationId, properties}, value.toString()});
        } else {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * Get the value of a buffered attribute of the current start tag, by fingerprint; null if absent.
     */
    public String getAttribute(int fingerprint) {
        for (int i = 0; i < attributes.size(); i++) {
            Object[] a = (Object[])attributes.get(i);
            if ((((int[])a[0])[0] & 0xfffff) == fingerprint) {
                return (String)a[1];
            }
        }
        return null;
    }

    public void startContent() throws XPathException {
        inStartTag = false;
        nextReceiver.startElement(elementNameCode, elementTypeCode, elementLocationId, elementProperties);
        for (int i = 0; i < namespaces.size(); i++) {
            int[] n = (int[])namespaces.get(i);
            nextReceiver.namespace(n[0], n[1]);
        }
        for (int i = 0; i < attributes.size(); i++) {
            Object[] a = (Object[])attributes.get(i);
            int[] n = (int[])a[0];
            nextReceiver.attribute(n[0], n[1], (String)a[1], n[2], n[3]);
        }
        namespaces.clear();
        attributes.clear();
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
        int n = ((Integer)declaredCounts.remove(declaredCounts.size() - 1)).intValue();
        for (int i = 0; i < n; i++) {
            inScope.remove(inScope.size() - 1);
        }
    }

    /**
     * Get the URI bound to a prefix in the current element (the default namespace for "" only
     * if useDefault); null if the prefix is not bound.
     */
    public String getURIForPrefix(String prefix, boolean useDefault) {
        if (prefix.equals("xml")) {
            return "http://www.w3.org/XML/1998/namespace";
        }
        if (prefix.length() == 0 && !useDefault) {
            return "";
        }
        NamePool pool = getNamePool();
        for (int i = inScope.size() - 1; i >= 0; i--) {
            int code = ((Integer)inScope.get(i)).intValue();
            if (pool.getPrefixFromNamespaceCode(code).equals(prefix)) {
                String uri = pool.getURIFromNamespaceCode(code);
                return (uri.length() == 0 && prefix.length() > 0 ? null : uri);
            }
        }
        return (prefix.length() == 0 ? "" : null);
    }

    public Iterator iteratePrefixes() {
        Set prefixes = new HashSet();
        prefixes.add("xml");
        NamePool pool = getNamePool();
        for (int i = 0; i < inScope.size(); i++) {
            String p = pool.getPrefixFromNamespaceCode(((Integer)inScope.get(i)).intValue());
            if (getURIForPrefix(p, true) != null) {
                prefixes.add(p);
            }
        }
        return prefixes.iterator();
    }
}
