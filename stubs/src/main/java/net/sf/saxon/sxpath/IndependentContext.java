/* Part of the engine stand-in: a static context for XPath expressions compiled outside a stylesheet or query. */
package net.sf.saxon.sxpath;

import java.util.HashMap;
import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * Namespaces, variables and the default element namespace for a free-standing XPath expression.
 */
public class IndependentContext implements StaticContext {

    private Configuration config;
    private HashMap namespaces = new HashMap();
    private HashMap variables = new HashMap();
    private String defaultElementNamespace = "";

    public IndependentContext(Configuration config) {
        this.config = config;
        namespaces.put("xml", "http://www.w3.org/XML/1998/namespace");
        namespaces.put("xs", "http://www.w3.org/2001/XMLSchema");
        namespaces.put("fn", "http://www.w3.org/2005/xpath-functions");
        namespaces.put("", "");
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void declareNamespace(String prefix, String uri) {
        namespaces.put(prefix, uri);
    }

    /**
     * Get the URI bound to a prefix ("" for the default namespace).
     * @throws XPathException if the prefix is not declared
     */
    public String getURIForPrefix(String prefix) throws XPathException {
        String uri = (String)namespaces.get(prefix);
        if (uri == null) {
            throw new XPathException("Prefix " + prefix + " has not been declared", "XPST0081");
        }
        return uri;
    }

    public NamespaceResolver getNamespaceResolver() {
        return new NamespaceResolver() {
            public String getURIForPrefix(String prefix, boolean useDefault) {
                if (prefix.length() == 0 && !useDefault) {
                    return "";
                }
                try {
                    return IndependentContext.this.getURIForPrefix(prefix);
                } catch (XPathException e) {
                    return null;
                }
            }

            public Iterator iteratePrefixes() {
                return namespaces.keySet().iterator();
            }
        };
    }

    public void setDefaultElementNamespace(String uri) {
        defaultElementNamespace = (uri == null ? "" : uri);
    }

    public String getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public FunctionLibrary getFunctionLibrary() {
        // Only the vendor library is offered here; Saxon's context combines it with the system and
        // constructor function libraries.
        return config.getVendorFunctionLibrary();
    }

    /**
     * Declare a variable that expressions compiled in this context may refer to.
     */
    public XPathVariable declareVariable(String uri, String localName) {
        StructuredQName name = new StructuredQName("", uri, localName);
        XPathVariable var = new XPathVariable(name, variables.size());
        variables.put(name, var);
        return var;
    }
}
