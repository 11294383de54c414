/*
 * Compiles an xs:assert element of a schema document into an Assertion. prepareAttributes resolves
 * the XPath default element namespace from the local or schema-level setting, substitutes "." for
 * a missing test, and declares a value variable when the element sits anywhere inside a simple
 * type or simple content. It then compiles the test, falling back to false() on error, and stores
 * the expression with its namespace context and base URI; getAssertion returns null until this has
 * run.
 */
package com.welromex.sdoc;

import com.welromex.schema.Assertion;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:assert elements in a schema.
 */

public class XSDAssert extends AnnotationParent {

    /**
     * Null until prepareAttributes builds it.
     */
    private Assertion assertion = null;

    public XSDAssert() {}

    /**
     * Method to handle the attribute list (common processing)
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        String[] allowed = new String[]{"id", "test", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        final String uri;
        String xpathDefaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        if (xpathDefaultNamespace == null) {
            xpathDefaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        // ##defaultNamespace, ##targetNamespace and ##local map to the empty-prefix namespace, the
        // target namespace and no namespace; any other value is a literal URI.
        if (xpathDefaultNamespace.equals("##defaultNamespace")) {
            uri = getURIForPrefix("", true);
        } else if (xpathDefaultNamespace.equals("##targetNamespace")) {
            uri = getXSDSchema().getTargetNamespace();
        } else if (xpathDefaultNamespace.equals("##local")) {
            uri = "";
        } else {
            uri = xpathDefaultNamespace;
        }

        String testAtt = atts.getValue("", "test");
        // A missing test is reported and replaced by "." so that compilation and construction of
        // the Assertion still go ahead.
        if (testAtt == null) {
            missingAttribute("test");
            testAtt = ".";
        }
        XPathStaticContext env = new XPathStaticContext(getConfiguration());
        env.setDefaultElementNamespace(uri);

        XPathVariable valueVariable = null;
        boolean isSimple = false;
	    // Walks up every ancestor until the parent is null; the first XSDSimpleType or
	    // XSDSimpleContent found at any depth sets isSimple.
	    NodeInfo anc = this;
        while (true) {
	        anc = anc.getParent();
	        if (anc == null) break;
	        if (anc instanceof XSDSimpleType || anc instanceof XSDSimpleContent) {
                isSimple = true;
                break;
            }
	    }
        if (isSimple) {
            // The variable is named value in no namespace; outside simple content valueVariable
            // stays null and is passed to Assertion as null.
            valueVariable = env.declareVariable("", "value");
        }

        XPathExpression xpath;
        XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
        try {
            xpe.setStaticContext(env);
              	xpath = xpe.createExpression(testAtt);
        } catch (XPathException err) {
            // A compile error is reported and the test becomes false(), which compiles with any
            // static context, so the AssertionError branch is not expected to run.
            error(err.getMessage());
            try {
                xpath = xpe.createExpression("false()");
            } catch (XPathException e) {
                // can't happen
                throw new AssertionError(e.getMessage());
            }
        }

        // The Assertion gets the compiled expression, the value variable (or null) and the
        // original test text, which is "." when the attribute was missing.
        assertion = new Assertion(getSchema().getConfiguration(), xpath, valueVariable, testAtt);
        assertion.setNamespaceContext(makeNamespaceContext());
        assertion.setDefaultElementNamespace(uri);
        assertion.setBaseURI(getBaseURI());

        processId();
    }

    public Assertion getAssertion() {
        return assertion;
    }

    /**
     * Static context for compiling the test; a prefix with no in-scope declaration raises
     * XPathException, which prepareAttributes reports before falling back to false().
     */
    private class XPathStaticContext extends IndependentContext {

        public XPathStaticContext(Configuration config) {
            super(config);
        }

        /**
         * Get a namespace URI from its prefix. This method is used only at compile
         * time, to resolve names found in the query expression.
         *
         * @exception net.sf.saxon.trans.XPathException if the prefix is not in scope
         * @param prefix The namespace prefix
         * @return the namespace URI corresponding to the prefix
         */

        public String getURIForPrefix(String prefix) throws XPathException {
            String uri = XSDAssert.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }
    }
}
