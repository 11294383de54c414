/*
 * Derives every mode of a boolean function from compileToEffectiveBooleanValue. The boolean goes
 * into a Java variable, is turned into an xs:boolean item, and that item is then used for the
 * iterator, push and value forms. String mode instead picks true or false directly from the Java
 * boolean.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;

/**
 * The base for compilers of boolean-valued functions: every mode is built on
 * compileToEffectiveBooleanValue, assigning the result to a Java boolean.
 */
public abstract class ToBooleanCompiler extends ExpressionCompiler {

    public abstract String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction action);

    /**
     * Compute the boolean into a new Java variable and return its name
     */
    protected String compileToBoolean(CompilerService compiler, Expression expr) {
        String var = "b" + compiler.getUniqueNumber();
        // Declared non-final with a placeholder of false, because the action passed below assigns
        // the real value on a later line.
        compiler.declare(boolean.class, var, "false", false);
        return compileToEffectiveBooleanValue(compiler, expr, new JavaAssignment(boolean.class, var));
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        String b = compileToBoolean(compiler, expr);
        String var = "bv" + compiler.getUniqueNumber();
        // BooleanValue.get gives the xs:boolean item for the Java boolean, so the item is never
        // null and push mode needs no null test.
        compiler.declare(Item.class, var, "BooleanValue.get(" + b + ")", true);
        return var;
    }

    public String compileToIterator(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        String var = "s" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, var, "SingletonIterator.makeIterator(" + item + ")", true);
        return var;
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        compiler.emit(compiler.getOutputterVariableName() + ".append(" + item + ", 0, NodeInfo.ALL_NAMESPACES);");
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        // The item variable is returned as it is, without a separate declaration.
        return compileToItem(compiler, expr);
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String b = compileToBoolean(compiler, expr);
        // Gives the strings true and false, the lexical forms of xs:boolean.
        return "(" + b + " ? \"true\" : \"false\")";
    }

}
