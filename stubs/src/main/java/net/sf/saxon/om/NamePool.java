/* Part of the engine stand-in: the pool of names (name codes, fingerprints, namespace codes). */
package net.sf.saxon.om;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Maps names to integer codes. A fingerprint identifies (URI, local name); a name code is a
 * fingerprint plus a prefix code in the bits above 20. A namespace code is a prefix code in the
 * top 16 bits and a URI code in the low 16 bits. Fingerprints below 1024 are the built-in names
 * of StandardNames; other names get fingerprints from 1024 upwards.
 */
public class NamePool {

    /** Mask that extracts the fingerprint from a name code */
    public static final int FP_MASK = 0xfffff;

    private static NamePool defaultPool = new NamePool();

    private ArrayList localNames = new ArrayList();
    private ArrayList uriCodes = new ArrayList();
    private HashMap fingerprints = new HashMap();
    private ArrayList uris = new ArrayList();
    private HashMap uriMap = new HashMap();
    private ArrayList prefixes = new ArrayList();
    private HashMap prefixMap = new HashMap();

    public NamePool() {
        allocateCodeForPrefix("");
        allocateCodeForPrefix("xml");
        allocateCodeForPrefix("xs");
        allocateCodeForPrefix("xsi");
        allocateCodeForURI("");
        allocateCodeForURI(StandardNames.XML);
        allocateCodeForURI(StandardNames.XS);
        allocateCodeForURI(StandardNames.XSI);
        for (int fp = 0; fp < 1024; fp++) {
            String local = StandardNames.getLocalName(fp);
            if (local == null) {
                localNames.add(null);
                uriCodes.add(null);
            } else {
                String uri = StandardNames.getURI(fp);
                localNames.add(local);
                uriCodes.add(Integer.valueOf(allocateCodeForURI(uri)));
                fingerprints.put(key(uri, local), Integer.valueOf(fp));
            }
        }
    }

    /** The pool shared by all configurations */
    public static NamePool getDefaultNamePool() {
        return defaultPool;
    }

    private static String key(String uri, String local) {
        return uri.length() == 0 ? local : '{' + uri + '}' + local;
    }

    /** Allocate a name code for a name (the prefix may be "") */
    public synchronized int allocate(String prefix, String uri, String localName) {
        if (prefix == null) {
            prefix = "";
        }
        if (uri == null) {
            uri = "";
        }
        String k = key(uri, localName);
        Integer fp = (Integer)fingerprints.get(k);
        if (fp == null) {
            // Fingerprints are handed out in sequence from 1024 here, where the library's NamePool
            // derives them from a hash of the local name.
            fp = Integer.valueOf(localNames.size());
            localNames.add(localName);
            uriCodes.add(Integer.valueOf(allocateCodeForURI(uri)));
            fingerprints.put(k, fp);
        }
        // The bits above 20 hold a prefix code that is global across the pool here, whereas in the
        // library they hold the index of the prefix among the prefixes used with that URI.
        return (allocateCodeForPrefix(prefix) << 20) | fp.intValue();
    }

    /** Allocate a name code for a name in Clark notation ({uri}local), with no prefix */
    public int allocateClarkName(String clarkName) {
        if (clarkName.startsWith("{")) {
            int end = clarkName.indexOf('}');
            return allocate("", clarkName.substring(1, end), clarkName.substring(end + 1));
        }
        return allocate("", "", clarkName);
    }

    /** Get the fingerprint of a name, or -1 if it is not in the pool */
    public synchronized int getFingerprint(String uri, String localName) {
        Integer fp = (Integer)fingerprints.get(key(uri == null ? "" : uri, localName));
        return fp == null ? -1 : fp.intValue();
    }

    public synchronized String getLocalName(int nameCode) {
        return (String)localNames.get(nameCode & FP_MASK);
    }

    public synchronized String getURI(int nameCode) {
        return (String)uris.get(getURICode(nameCode));
    }

    /** Get the URI code of the namespace of a name */
    public synchronized short getURICode(int nameCode) {
        Integer c = (Integer)uriCodes.get(nameCode & FP_MASK);
        return c == null ? 0 : c.shortValue();
    }

    public synchronized String getPrefix(int nameCode) {
        return (String)prefixes.get((nameCode >> 20) & 0x7ff);
    }

    /** Get the lexical name prefix:local (or just local) */
    public String getDisplayName(int nameCode) {
        String prefix = getPrefix(nameCode);
        String local = getLocalName(nameCode);
        return prefix.length() == 0 ? local : prefix + ':' + local;
    }

    /** Get the name in Clark notation: {uri}local, or local if in no namespace */
    public String getClarkName(int nameCode) {
        return key(getURI(nameCode), getLocalName(nameCode));
    }

    /** Get the namespace code (prefix code, URI code) of a name */
    public int getNamespaceCode(int nameCode) {
        return (((nameCode >> 20) & 0x7ff) << 16) | getURICode(nameCode);
    }

    /** Allocate a namespace code for a prefix-URI binding */
    public synchronized int allocateNamespaceCode(String prefix, String uri) {
        return (allocateCodeForPrefix(prefix) << 16) | allocateCodeForURI(uri);
    }

    /** Get the namespace code of a binding, or -1 if the prefix or URI is unknown */
    public synchronized int getNamespaceCode(String prefix, String uri) {
        int p = getCodeForPrefix(prefix);
        int u = getCodeForURI(uri);
        return (p < 0 || u < 0) ? -1 : (p << 16) | u;
    }

    public synchronized String getPrefixFromNamespaceCode(int namespaceCode) {
        return (String)prefixes.get(namespaceCode >> 16);
    }

    public synchronized String getURIFromNamespaceCode(int namespaceCode) {
        return (String)uris.get(namespaceCode & 0xffff);
    }

    public synchronized String getURIFromURICode(short uriCode) {
        return (String)uris.get(uriCode);
    }

    public synchronized String getPrefixFromPrefixCode(int prefixCode) {
        return (String)prefixes.get(prefixCode);
    }

    /** Get the code of a prefix, or -1 if it is unknown */
    public synchronized int getCodeForPrefix(String prefix) {
        Integer c = (Integer)prefixMap.get(prefix);
        return c == null ? -1 : c.intValue();
    }

    /** Get the code of a URI, or -1 if it is unknown */
    public synchronized short getCodeForURI(String uri) {
        Integer c = (Integer)uriMap.get(uri);
        return c == null ? -1 : c.shortValue();
    }

    public synchronized int allocateCodeForPrefix(String prefix) {
        Integer c = (Integer)prefixMap.get(prefix);
        if (c == null) {
            c = Integer.valueOf(prefixes.size());
            prefixes.add(prefix);
            prefixMap.put(prefix, c);
        }
        return c.intValue();
    }

    public synchronized short allocateCodeForURI(String uri) {
        Integer c = (Integer)uriMap.get(uri);
        if (c == null) {
            c = Integer.valueOf(uris.size());
            uris.add(uri);
            uriMap.put(uri, c);
        }
        return c.shortValue();
    }
}
