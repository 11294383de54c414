/* Part of the engine stand-in: a set of functions that calls can be bound to by name and arity. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * Binds function calls to function implementations.
 */
public interface FunctionLibrary {

    /**
     * Bind a call: returns the expression that implements the function with these arguments, or
     * null if the library has no function of that name.
     */
    Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env)
            throws XPathException;
}
