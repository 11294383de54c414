/*
 * Compiles an XPath let expression by first emitting a Java local variable that holds the bound
 * value, then compiling the let's action in whichever mode the caller asked for. Each public entry
 * point casts to LetExpression, calls compileAssignment, and passes the action back to the
 * CompilerService in the same mode. The declaration is therefore emitted before any code that
 * reads it. compileAssignment picks the Java type of the variable from the static cardinality of
 * the bound expression. It then records the name against the slot number, which is how later
 * variable references find it.
 */
package com.welromex.codegen;

import com.welromex.deploy.CompiledClosure;
import com.welromex.extra.IndexedValue;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

public class LetExpressionCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToIterator(exp.getAction());
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToValueRepresentation(exp.getAction());
    }

    public void compileAsLoop(CompilerService compiler, Expression expr, LoopAction action) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        compiler.compileAsLoop(exp.getAction(), action);
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        compiler.compilePush(exp.getAction());
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToItem(exp.getAction());
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction options) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToEffectiveBooleanValue(exp.getAction(), options);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        LetExpression exp = (LetExpression)expr;
        compileAssignment(compiler, exp);
        return compiler.compileToCharSequence(exp.getAction());
    }

    /**
     * Tests five cases in order: indexed sequence, sequence referenced once, other sequence, lazy
     * singleton, optional item, then exactly one item. The order matters: a LazyExpression whose
     * cardinality allows many values takes a sequence branch, because allowsMany is tested first.
     */
    private void compileAssignment(CompilerService compiler, LetExpression exp) {

        Expression rhs = exp.getSequence();
        int card = rhs.getCardinality();
        // The Java name is derived from the slot number alone, so slot 3 gives variable3, while
        // the XPath name appears only in the emitted comments.
        String varName = "variable" + exp.getLocalSlotNumber();
        String xpathName = exp.getVariableName();

        if (Cardinality.allowsMany(card)) {
            compiler.emitComment("let $" + xpathName + " := ...");
            // This branch and the CompiledClosure branch register the variable with its class,
            // which the plain ValueRepresentation branch below does not do.
            if (exp.isIndexedVariable()) {
                String iterVar = compiler.compileToIterator(rhs);
                compiler.declare(IndexedValue.class, varName, "new IndexedValue(" + iterVar + ")", true);
                compiler.registerLocalVariable(IndexedValue.class, varName);
            } else if (exp.getNominalReferenceCount() == 1) {
                // Save the value as a CompiledClosure when the variable is referenced exactly once.
                TypeHierarchy th = compiler.getTypeHierarchy();
                String iterVar = compiler.compileToIterator(rhs);
                compiler.declare(CompiledClosure.class, varName, "new CompiledClosure(" + iterVar + ", " +
                        rhs.getItemType(th).getPrimitiveType() + ", " + rhs.getCardinality() + ")", true);
                compiler.registerLocalVariable(CompiledClosure.class, varName);
            } else {
                // A sequence referenced zero or several times is held as a ValueRepresentation,
                // the class LocalVariableReferenceCompiler checks before using a variable name
                // directly.
                String inVar = compiler.compileToValueRepresentation(rhs);
                compiler.declare(ValueRepresentation.class, varName, inVar, true);

            }
        } else if (rhs instanceof LazyExpression) {
            compiler.emitComment("let $" + xpathName + " := ... (lazy item evaluation)");
            // The helper returns an expression for an evaluable item, which is stored under the
            // general ValueRepresentation type.
            String itemVar = LazyExpressionCompiler.compileToEvaluableItem(compiler, (LazyExpression)rhs);
            compiler.declare(ValueRepresentation.class, varName, itemVar, true);
        } else if (Cardinality.allowsZero(card)) {
            // An optional item compiles to an expression that may be null, and the generated
            // ternary maps null to the empty sequence, so the variable holds a value even when the
            // item is absent.
            String itemVar = compiler.compileToItem(rhs);
            compiler.emitComment("let $" + xpathName + " := ...");
            compiler.declare(ValueRepresentation.class, varName, "(" + itemVar + " == null ? " +
                    "(ValueRepresentation)EmptySequence.getInstance() : " +
                    "(ValueRepresentation)" + itemVar + ")", true);
        } else {
            // Declaring exactly one item as Item lets later references in compileToItem and
            // compilePush use the bare name without conversion.
            String itemVar = compiler.compileToItem(rhs);
            compiler.emitComment("let $" + xpathName + " := ...");
            compiler.declare(Item.class, varName, itemVar, true);
        }

        // References inside the action resolve their slot through this mapping, so it must be set
        // before the action is compiled by the caller.
        compiler.setXPathVariableName(exp.getLocalSlotNumber(), varName);
    }

}
