/*
 * Derives every mode of a sequence-producing expression from its iterator, so subclasses only
 * write compileToIterator. Item mode reads the first item, push mode appends each item to out in a
 * loop, boolean mode hands the iterator to ExpressionTool.effectiveBooleanValue, and string mode
 * takes the first item's string value.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;

/**
 * The base for compilers of expressions that naturally produce sequences: every mode is built on
 * compileToIterator.
 */
public abstract class SequenceExpressionCompiler extends ExpressionCompiler {

    public abstract String compileToIterator(CompilerService compiler, Expression expr);

    /**
     * The first item of the sequence, or null if it is empty
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        String iter = compileToIterator(compiler, expr);
        // Only the first next() is called, so later items are never read. An empty sequence gives
        // null.
        String var = "i" + compiler.getUniqueNumber();
        compiler.declare(Item.class, var, iter + ".next()", true);
        return var;
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        String iter = compileToIterator(compiler, expr);
        String var = "it" + compiler.getUniqueNumber();
        compiler.emit("while (true) {");
        // Each item goes into a new final local, and the loop stops at the null that marks the end
        // of the sequence.
        compiler.declare(Item.class, var, iter + ".next()", true);
        compiler.emit("if (" + var + " == null) break;");
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + var + ", 0, NodeInfo.ALL_NAMESPACES);");
        compiler.emit("}");
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action) {
        String iter = compileToIterator(compiler, expr);
        compiler.emit(action.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iter + ")"));
        return action.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        // The item is a declared local, so using it twice does not evaluate the sequence twice. An
        // empty sequence gives the empty string.
        return "(" + item + " == null ? \"\" : " + item + ".getStringValueCS())";
    }

}
