/* Part of the engine stand-in: compiles free-standing XPath expressions (the stand-in does not). */
package net.sf.saxon.sxpath;

import net.sf.saxon.Configuration;
import net.sf.saxon.trans.XPathException;

/**
 * Compiles XPath expressions in an IndependentContext.
 */
public class XPathEvaluator {

    private Configuration config;
    private IndependentContext staticContext;

    public XPathEvaluator(Configuration config) {
        this.config = config;
        staticContext = new IndependentContext(config);
    }

    public void setStaticContext(IndependentContext context) {
        staticContext = context;
    }

    public XPathExpression createExpression(String expression) throws XPathException {
        // Throws here; Saxon parses and compiles the text into an XPathExpression.
        throw new UnsupportedOperationException("The engine stand-in does not compile XPath");
    }
}
