/* Part of the engine stand-in: the dynamic context of a free-standing XPath expression. */
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;

/**
 * The context item and variable values for one evaluation of an XPathExpression.
 */
public class XPathDynamicContext {

    private XPathContext context;

    XPathDynamicContext(XPathContext context) {
        this.context = context;
    }

    public void setVariable(XPathVariable variable, ValueRepresentation value) throws XPathException {
        // Throws here; Saxon stores the value in the variable's slot.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate XPath");
    }

    public XPathContext getXPathContextObject() {
        return context;
    }
}
