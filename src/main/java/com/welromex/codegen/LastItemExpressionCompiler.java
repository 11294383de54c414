/*
 * Generates code that reads the base expression's iterator to its end and keeps the last item
 * read, returning the name of the variable holding it.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.om.Item;

/**
 * Compiler for the LastItemExpression. The value is stored in a temporary variable.
 */

public class LastItemExpressionCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        LastItemExpression exp = (LastItemExpression)expr;

        String baseVar = compiler.compileToIterator(exp.getBaseExpression());

        int n = compiler.getUniqueNumber();
        String resultVar = "last" + n;
        String itemVar = "item" + n;

        // Starting at null makes an empty sequence yield null. Each pass overwrites the variable,
        // so for (a, b, c) it holds c when next() returns null.
        compiler.declare(Item.class, resultVar, "null", false);
        compiler.emit("while (true) {");
        compiler.declare(Item.class, itemVar, baseVar + ".next()", true);
        compiler.emit("if (" + itemVar + "==null) break;");
        compiler.assign(resultVar, itemVar);
        compiler.emit("}");
        return resultVar;
    }

}
