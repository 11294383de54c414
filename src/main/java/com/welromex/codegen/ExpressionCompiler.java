/*
 * Defines the generator for one kind of expression. Each mode method emits statements through the
 * CompilerService and returns the Java variable name or expression that holds the result, so a
 * caller can splice that result into its own emitted line. Subclasses supply the five abstract
 * modes. The two concrete modes here are both built on compileToIterator, so any compiler that can
 * produce an iterator also gets value and loop forms.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;

/**
 * Compiles one kind of Expression to Java source, in each of the evaluation modes.
 */
public abstract class ExpressionCompiler {

    public ExpressionCompiler() {
    }

    /**
     * Generate code that writes the value of the expression to the current outputter
     */
    public abstract void compilePush(CompilerService compiler, Expression expr);

    /**
     * Generate code that evaluates the expression to a single Item ("null" for the empty sequence)
     * @return the name of a Java variable or a Java expression
     */
    public abstract String compileToItem(CompilerService compiler, Expression expr);

    /**
     * Generate code that evaluates the expression to a SequenceIterator
     */
    public abstract String compileToIterator(CompilerService compiler, Expression expr);

    /**
     * Generate code that computes the effective boolean value and delivers it as the action says
     */
    public abstract String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action);

    /**
     * Generate code that evaluates the expression to a CharSequence (its string value)
     */
    public abstract String compileToCharSequence(CompilerService compiler, Expression expr);

    /**
     * Generate code that evaluates the expression to a ValueRepresentation: by default, the
     * iterator's items are read into a sequence extent
     */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        // The iterator's statements are emitted first, so every declaration they need comes before
        // the line that reads the iterator.
        String iter = compileToIterator(compiler, expr);
        String var = "vr" + compiler.getUniqueNumber();
        compiler.declare(ValueRepresentation.class, var, "SequenceExtent.makeSequenceExtent(" + iter + ")", true);
        return var;
    }

    /**
     * Generate a Java loop over the items of the expression, with the action as its body
     */
    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        String iter = compileToIterator(compiler, expr);
        String item = "item" + compiler.getUniqueNumber();
        // The item is declared inside the loop, so each iteration gets a new final local that code
        // in the body can capture. The null returned by next() marks the end of the sequence and
        // breaks the loop. The body's lines are indented one level because the while line ends in
        // a brace.
        compiler.emit("while (true) {");
        compiler.declare(Item.class, item, iter + ".next()", true);
        compiler.emit("if (" + item + " == null) break;");
        action.compileLoopBody(compiler, item);
        compiler.emit("}");
    }

}
