/*
 * Implements saxon:call(). At run time, iterate first checks that the first argument is a function
 * value from saxon:function(). It then checks that the remaining arguments match that function's
 * arity. Finally it invokes the function with those arguments evaluated lazily and iterates over
 * the result.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

public class DynamicFunctionCall extends SystemFunction {

    /**
     * Returning this unchanged keeps the call from being evaluated at compile time, even when
     * every argument is constant.
     */
    public Expression preEvaluate(ExpressionVisitor visitor) throws XPathException {
        return this;
    }

    /**
     * Iterate over the expression returning the resulting value as a SequenceIterator
     */

    public SequenceIterator iterate(/*@NotNull*/ XPathContext context) throws XPathException {
        Item f = argument[0].evaluateItem(context);
        if (!(f instanceof FirstClassFunction)) {
            XPathException err = new XPathException(
                    "First argument to saxon:call() must be a value obtained from saxon:function()");
            err.setXPathContext(context);
            throw err;
        }
        FirstClassFunction fcf = (FirstClassFunction) f;
        int arity = fcf.getArity();

        // Argument 0 is the function itself, so saxon:call($f, 1, 2) supplies 3 - 1 = 2 arguments,
        // and that must equal the arity.
        if (arity != getNumberOfArguments() - 1) {
            XPathException err =
                    new XPathException("Number of arguments required = " + arity +
                                       "; number supplied = " + (getNumberOfArguments() - 1));
            err.setErrorCode("XPTY0004");
            err.setXPathContext(context);
            throw err;
        }

        ValueRepresentation[] args = new ValueRepresentation[arity];
        for (int i = 0; i < arity; i++) {
            args[i] = ExpressionTool.lazyEvaluate(argument[i + 1], context, 10);
        }

        return Value.getIterator(fcf.invoke(args, context));
    }

    /**
     * Every argument, including the function value, is typed as any sequence, so no static
     * conversion or type error is applied to them.
     */
    protected SequenceType getRequiredType(int arg) {
        return SequenceType.ANY_SEQUENCE;
    }

}
