package com.welromex.codegen;

import net.sf.saxon.expr.Expression;

/**
 * Compiler for last(). The result is the variable holding the context size.
 */

public class LastCompiler extends SingletonExpressionCompiler {

    /**
     * No code is emitted, because last() is simply the variable that holds the context size.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        return compiler.getContextSizeVariableName();
    }

}
