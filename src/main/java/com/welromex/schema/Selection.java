/*
 * Compiles the restricted XPath of identity-constraint selectors and fields into Path
 * alternatives, each a descendant flag, an array of NameTest element steps and an optional
 * attribute test. Prefixes are resolved once, at compile time, so that names become NamePool
 * fingerprints or namespace-only tests. At match time the stack of open element name codes is
 * compared from its top with each alternative's steps. matchesElement reports element and
 * attribute hits as bits, and matchesAttribute then tests the attribute names of a selected
 * element.
 */
package com.welromex.schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.XPathException;

/**
 * A compiled restricted path, as used in the selector and fields of identity constraints:
 * one or more alternatives separated by "|", each an optional ".//" followed by child steps
 * (name tests, "*" or "prefix:*") and, for a field, an optional final attribute step.
 * It is matched against the stack of the names of the open elements.
 */

public class Selection implements Serializable {

    private String text;
    private String defaultNamespace;
    /**
     * Only prefixes that occur in name tests are recorded, with the URI they resolved to.
     */
    private Map namespaces = new HashMap(4);     // prefixes used in the path -> URI
    private List paths = new ArrayList(2);
    /**
     * Transient, so it is not kept when a selection is serialized; the matching methods use it.
     */
    private transient NamePool pool;

    /**
     * Compile a path
     * @param path the text of the path
     * @param resolver resolves the prefixes used in the name tests
     * @param defaultNamespace the namespace of unprefixed element names ("" for none)
     * @param pool the name pool
     * @throws XPathException if the path is not in the permitted subset of XPath
     */

    public Selection(String path, NamespaceResolver resolver, String defaultNamespace, NamePool pool)
            throws XPathException {
        this.text = path;
        this.pool = pool;
        this.defaultNamespace = (defaultNamespace == null ? "" : defaultNamespace);
        // StringTokenizer skips empty tokens, so "a||b" gives two alternatives, and a path of only
        // bars gives none and is rejected.
        StringTokenizer alternatives = new StringTokenizer(path, "|");
        if (!alternatives.hasMoreTokens()) {
            throw new XPathException("Empty path " + path);
        }
        while (alternatives.hasMoreTokens()) {
            paths.add(parsePath(alternatives.nextToken().trim(), resolver,
                    (defaultNamespace == null ? "" : defaultNamespace)));
        }
    }

    private Path parsePath(String s, NamespaceResolver resolver, String defaultNamespace) throws XPathException {
        Path p = new Path();
        // ".//a:item/@key" sets descendant, leaves "a:item/@key", and compiles to the element step
        // a:item and the attribute test key.
        if (s.startsWith(".//")) {
            p.descendant = true;
            s = s.substring(3).trim();
        }
        List steps = new ArrayList(4);
        // The limit -1 keeps trailing empty strings, so "a/" or "a//b" yields an empty step and is
        // rejected below.
        String[] parts = s.split("/", -1);
        for (int i = 0; i < parts.length; i++) {
            String step = parts[i].trim();
            boolean last = (i == parts.length - 1);
            // The long axis forms are rewritten to the abbreviated ones, so "attribute::x" is
            // handled like "@x".
            if (step.startsWith("child::")) {
                step = step.substring(7).trim();
            } else if (step.startsWith("attribute::")) {
                step = "@" + step.substring(11).trim();
            }
            // "." steps are dropped, so a lone "." compiles to no steps and no attribute, the
            // shape matchesSelf looks for.
            if (step.equals(".")) {
                if (last && steps.isEmpty() && !p.descendant) {
                    break;
                }
                continue;
            }
            if (step.length() == 0) {
                throw new XPathException("Invalid path " + quote(s));
            }
            if (step.startsWith("@")) {
                if (!last) {
                    throw new XPathException("An attribute step must come last, in " + quote(s));
                }
                // Unprefixed attribute names are in no namespace, while element names take
                // defaultNamespace.
                p.attribute = makeTest(step.substring(1).trim(), resolver, "");
            } else {
                steps.add(makeTest(step, resolver, defaultNamespace));
            }
        }
        p.steps = (NameTest[])steps.toArray(new NameTest[steps.size()]);
        return p;
    }

    private static String quote(String s) {
        return "{" + s + "}";
    }

    private NameTest makeTest(String name, NamespaceResolver resolver, String defaultNamespace)
            throws XPathException {
        NameTest t = new NameTest();
        // "*" matches any name, "prefix:*" any name in that namespace, and a QName one
        // fingerprint.
        if (name.equals("*")) {
            t.any = true;
            return t;
        }
        int colon = name.indexOf(':');
        String prefix = (colon < 0 ? "" : name.substring(0, colon));
        String local = (colon < 0 ? name : name.substring(colon + 1));
        String uri;
        if (colon < 0) {
            uri = defaultNamespace;
        } else {
            // A prefixed name needs a resolver; with none, or with an unbound prefix, compilation
            // fails.
            uri = (resolver == null ? null : resolver.getURIForPrefix(prefix, false));
            if (uri == null) {
                throw new XPathException("Undeclared namespace prefix " + quote(prefix));
            }
            namespaces.put(prefix, uri);
        }
        if (local.equals("*")) {
            t.uri = uri;
        } else {
            // A "*", ":", space, "[" or "(" in the local part rejects partial wildcards, extra
            // colons, predicates and function calls.
            if (local.length() == 0 || local.indexOf('*') >= 0 || local.indexOf(':') >= 0 ||
                    local.indexOf(' ') >= 0 || local.indexOf('[') >= 0 || local.indexOf('(') >= 0) {
                throw new XPathException("Invalid name test " + quote(name));
            }
            t.fingerprint = pool.allocate("", uri, local) & NamePool.FP_MASK;
        }
        return t;
    }

    /**
     * Get the text of the path
     */

    public String getPathText() {
        return text;
    }

    /**
     * Get the namespace URI of unprefixed element names ("" for none)
     */

    public String getDefaultNamespace() {
        return defaultNamespace;
    }

    /**
     * Get the bindings (prefix to URI) of the prefixes used in the path
     */

    public Map getNamespaceBindings() {
        return namespaces;
    }

    /**
     * Ask whether some alternative of the path ends in an attribute step
     */

    public boolean selectsAttributes() {
        for (int i = 0; i < paths.size(); i++) {
            if (((Path)paths.get(i)).attribute != null) {
                return true;
            }
        }
        return false;
    }

    /**
     * Match the path against the open elements. The context (origin) element is at index
     * originDepth of the stack (-1: the document node); the current element at stackTop-1.
     * @return 0 if there is no match; bit 1 set if the current element is selected; bit 2 set
     * if an attribute of the current element may be selected
     */

    public int matchesElement(int[] elementNameStack, int stackTop, int originDepth) {
        // With the stack [r, a, b], stackTop 3 and originDepth 0, depth is 2; with originDepth -1
        // it equals stackTop.
        int depth = stackTop - originDepth - 1;
        int result = 0;
        for (int p = 0; p < paths.size(); p++) {
            Path path = (Path)paths.get(p);
            int n = path.steps.length;
            // Without ".//" an alternative needs exactly depth steps; with it, depth may exceed
            // the step count, since higher ancestors may be anything.
            if (path.descendant ? depth < n : depth != n) {
                continue;
            }
            boolean ok = true;
            for (int i = 0; i < n; i++) {
                // The steps are compared with the top n entries; in the example above a two-step
                // path tests a and then b.
                if (!path.steps[i].matches(elementNameStack[stackTop - n + i], pool)) {
                    ok = false;
                    break;
                }
            }
            if (ok) {
                // An alternative without an attribute step sets bit 1, one with it sets bit 2;
                // different alternatives may set both.
                result |= (path.attribute == null ? 1 : 2);
            }
        }
        return result;
    }

    /**
     * Test whether an attribute of the selected element is selected by the final attribute step
     */

    public boolean matchesAttribute(int nameCode) {
        for (int p = 0; p < paths.size(); p++) {
            Path path = (Path)paths.get(p);
            // Only the attribute tests are checked here; the element steps of each alternative are
            // left to matchesElement.
            if (path.attribute != null && path.attribute.matches(nameCode, pool)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Ask whether an alternative selects the context element itself (the path ".")
     */

    public boolean matchesSelf() {
        for (int p = 0; p < paths.size(); p++) {
            Path path = (Path)paths.get(p);
            if (!path.descendant && path.steps.length == 0 && path.attribute == null) {
                return true;
            }
        }
        return false;
    }

    public String toString() {
        return text;
    }

    private static class Path implements Serializable {
        boolean descendant;
        NameTest[] steps;
        NameTest attribute;
    }

    private static class NameTest implements Serializable {
        boolean any;
        String uri;            // set for "prefix:*"
        int fingerprint = -1;

        boolean matches(int nameCode, NamePool pool) {
            if (any) {
                // A namespace test compares the URI of the name code; a name test compares
                // fingerprints, so prefixes do not matter.
                return true;
            } else if (uri != null) {
                return uri.equals(pool.getURI(nameCode));
            } else {
                return (nameCode & NamePool.FP_MASK) == fingerprint;
            }
        }
    }
}
