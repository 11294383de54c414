/* Part of the engine stand-in: a base for simple expressions defined by their evaluation methods. */
package net.sf.saxon.expr;

import java.util.Arrays;
import java.util.Iterator;

/**
 * An expression with an array of argument expressions, written by implementing iterate() or
 * evaluateItem().
 */
public abstract class SimpleExpression extends Expression {

    protected Expression[] arguments = new Expression[0];

    public void setArguments(Expression[] sub) {
        arguments = sub;
        for (int i = 0; i < sub.length; i++) {
            adoptChildExpression(sub[i]);
        }
    }

    public Iterator iterateSubExpressions() {
        return Arrays.asList(arguments).iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        for (int i = 0; i < arguments.length; i++) {
            if (arguments[i] == original) {
                arguments[i] = replacement;
                found = true;
            }
        }
        return found;
    }
}
