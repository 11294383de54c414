/*
 * Derives every mode of an expression with at most one item from compileToItem, where a null item
 * stands for the empty sequence. Push mode appends the item only when it is not null. Value mode
 * maps null to EmptySequence, string mode maps it to the empty string, and iterator and boolean
 * modes wrap the item in a SingletonIterator.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

/**
 * The base for compilers of expressions that return at most one item: every mode is built on
 * compileToItem, whose result is null for the empty sequence.
 */
public abstract class SingletonExpressionCompiler extends ExpressionCompiler {

    public abstract String compileToItem(CompilerService compiler, Expression expr);

    public String compileToIterator(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        String var = "s" + compiler.getUniqueNumber();
        // The wrapping iterator is declared final under a fresh sN name, after the item's own
        // statements.
        compiler.declare(SequenceIterator.class, var, "SingletonIterator.makeIterator(" + item + ")", true);
        return var;
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        compiler.emit("if (" + item + " != null) " + compiler.getOutputterVariableName() +
                ".append(" + item + ", 0, NodeInfo.ALL_NAMESPACES);");
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        String var = "vr" + compiler.getUniqueNumber();
        // Both branches are cast to ValueRepresentation so the conditional expression has a single
        // type.
        compiler.declare(ValueRepresentation.class, var, "(" + item + " == null ? " +
                "(ValueRepresentation)EmptySequence.getInstance() : (ValueRepresentation)" + item + ")", true);
        return var;
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action) {
        String item = compileToItem(compiler, expr);
        compiler.emit(action.output(compiler,
                "ExpressionTool.effectiveBooleanValue(SingletonIterator.makeIterator(" + item + "))"));
        return action.getVariableName();
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        // A null item gives the empty string.
        return "(" + item + " == null ? \"\" : " + item + ".getStringValueCS())";
    }

}
