package com.welromex.codegen;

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
     * @param operatorToken the singleton comparison token: 44 eq, 45 ne, 46 lt, 47 gt, 48 le, 49 ge
     * @return a Java expression of type boolean
     */
    public static String compileComparison(AtomicComparer comp, String var0, CompilerService compiler,
                                           String var1, int operatorToken) {
        String compVar = compiler.compileAtomicComparer(comp);
        String args = "(" + compiler.cast(var0, AtomicValue.class) + ", " +
                compiler.cast(var1, AtomicValue.class) + ")";
        String c = compVar + ".compareAtomicValues" + args;
        switch (operatorToken) {
            case 44:
                return compVar + ".comparesEqual" + args;
            case 45:
                return "!" + compVar + ".comparesEqual" + args;
            case 46:
                return "(" + c + " < 0)";
            case 47:
                return "(" + c + " > 0)";
            case 48:
                return "(" + c + " <= 0)";
            case 49:
                return "(" + c + " >= 0)";
            default:
                throw new UnsupportedOperationException("Unknown comparison operator " + operatorToken);
        }
    }
}
