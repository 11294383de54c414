package com.welromex.extra;

import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * This class evaluates a FirstClassFunction, passing the context item as its only argument.
 */

class ContextCall extends SimpleExpression {

    private FirstClassFunction fcf;

    public ContextCall(FirstClassFunction fcf) {
        this.fcf = fcf;
    }

    public int getImplementationMethod() {
        return ITERATE_METHOD;
    }

    /**
     * Iterate over the expression using the supplied context.
     *
     * @param context
     *         the dynamic evaluation context
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The context item is passed as the only argument; the arity of fcf is not checked here.
        ValueRepresentation[] args = new ValueRepresentation[]{context.getContextItem()};
        return Value.getIterator(fcf.invoke(args, context));
    }

}
