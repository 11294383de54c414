/*
 * Turns a value comparison between two single atomic operands into one Java boolean expression.
 * The comparer variable that the expression uses is declared before the expression is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Token;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.value.AtomicValue;

/**
 * Generates a Java boolean expression that compares two single atomic values.
 */
public class SingletonComparisonCompiler {

    /**
     * @param comp the comparer to be used at run time
     * @param var0 the Java name of the first operand (an atomic item)
     * @param var1 the Java name of the second operand (an atomic item)
     * @param operatorToken the value comparison token, Token.FEQ to Token.FGE
     * @return a Java expression of type boolean
     */
    public static String compileComparison(AtomicComparer comp, String var0, CompilerService compiler,
                                           String var1, int operatorToken) {
        // The comparer declaration is emitted at once, so the returned expression is valid only in
        // code emitted after this point.
        String compVar = compiler.compileAtomicComparer(comp);
        String args = "(" + compiler.cast(var0, AtomicValue.class) + ", " +
                compiler.cast(var1, AtomicValue.class) + ")";
        String c = compVar + ".compareAtomicValues" + args;
        // Equality tests use comparesEqual. Ordering tests compare the int from
        // compareAtomicValues with 0, so FLE on operands 3 and 5 gives a negative result and the
        // expression is true.
        switch (operatorToken) {
            case Token.FEQ:
                return compVar + ".comparesEqual" + args;
            case Token.FNE:
                return "!" + compVar + ".comparesEqual" + args;
            case Token.FLT:
                return "(" + c + " < 0)";
            case Token.FGT:
                return "(" + c + " > 0)";
            case Token.FLE:
                return "(" + c + " <= 0)";
            case Token.FGE:
                return "(" + c + " >= 0)";
            default:
                throw new UnsupportedOperationException("Unknown comparison operator " + operatorToken);
        }
    }
}
