/*
 * Compiles a LazyExpression by handing each of its six compile modes (iterator, push, single item,
 * boolean, string and loop) straight to the compiler service for the base expression, so in these
 * paths the wrapper adds no code of its own. compileToEvaluableItem is the path that postpones
 * evaluation: it emits an EvaluableItem whose evaluateItem runs the base expression's code, and
 * pairs it with the current context in an ItemClosure.
 */
package com.welromex.codegen;

import com.welromex.deploy.ItemClosure;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.type.TypeHierarchy;

/**
  * Compiler for the LazyExpression class. The generated code is the code of the underlying
  * expression.
  */

public class LazyExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToIterator(exp.getBaseExpression());
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        compiler.compilePush(exp.getBaseExpression());
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToItem(exp.getBaseExpression());
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToEffectiveBooleanValue(exp.getBaseExpression(), options);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        LazyExpression exp = (LazyExpression)expr;
        return compiler.compileToCharSequence(exp.getBaseExpression());
    }

    public void	compileAsLoop (CompilerService compiler, Expression expr,	LoopAction action) {
        LazyExpression exp = (LazyExpression)expr;
        compiler.compileAsLoop(exp.getBaseExpression(), action);
    }

    /**
      * Compile the base expression into an EvaluableItem, and return the name of a variable
      * holding an ItemClosure that wraps it together with the current context.
      */

    public static String compileToEvaluableItem(CompilerService compiler,
                                         LazyExpression exp) {
        int n = compiler.getUniqueNumber();

        String itemVar = "lazy" + n;

        compiler.emit("EvaluableItem " + itemVar + " = new EvaluableItem() {");
        // The parameter is declared final so that anonymous classes emitted inside the base
        // expression's code can refer to it.
        compiler.emit("public Item evaluateItem(final XPathContext context) throws XPathException {");

        // Pushing "context" makes the base expression's code read the evaluateItem parameter
        // instead of the outer context. Popping it before the closure is declared restores the
        // outer name, which the ItemClosure constructor then receives.
        compiler.pushContextVariable("context");
        String v = compiler.compileToItem(exp.getBaseExpression());
        compiler.popContextVariable();

        compiler.emit("return " + v + ";");
        compiler.emit("}");
        compiler.emit("};");

        String icVar = "lazy" + n + "ic";
        TypeHierarchy th = compiler.getTypeHierarchy();
        // The base expression's static primitive type, an int code, is passed to the closure
        // alongside the item and the context.
        int primitiveType = exp.getBaseExpression().getItemType(th).getPrimitiveType();

        compiler.declare(ItemClosure.class,
                         icVar,
                         "new ItemClosure(" + itemVar + ", " +
                            compiler.getContextVariableName() + ", " +
                            primitiveType + ")",
                         true);
        return icVar;
    }

}
