/* Part of the engine stand-in: a function call that is replaced by another expression when simplified. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * A function evaluated at compile time: simplify() returns the expression that replaces the call.
 */
public abstract class CompileTimeFunction extends SystemFunction {

    public Item evaluateItem(XPathContext context) {
        throw new IllegalStateException("Function " + getFunctionName() + " should have been replaced at compile time");
    }
}
