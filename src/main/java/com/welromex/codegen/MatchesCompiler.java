/*
 * Generates Java code for fn:matches as a boolean test, taking one of two routes to a pattern. A
 * regex already compiled during analysis goes to compileRegularExpression as its Java translation
 * and flag bits. Otherwise the generated code compiles the pattern from the pattern and flags
 * arguments when it runs. The match result goes to the ReturnAction, and its variable name is
 * returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.regex.RegularExpression;

/**
 * Compiles a call on fn:matches() to Java code that tests the input against
 * the regular expression using containsMatch().
 */
public class MatchesCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(
            CompilerService compiler, Expression expr, ReturnAction result) {

        Matches exp = (Matches)expr;

        Expression[] args = exp.getArguments();

        // The number makes the run-time pattern variable distinct, for example regex12, from those
        // of other matches calls in the same generated method.
        final int n = compiler.getUniqueNumber();

        String argVar = compiler.compileToCharSequence(args[0]);
        String patternVar;

        if (exp.getCompiledRegularExpression() != null) {
            // If a RegularExpression was supplied, then use it.
            JRegularExpression jregex = (JRegularExpression)exp.getCompiledRegularExpression();
            String translated = jregex.getJavaRegularExpression();
            int flagBits = jregex.getFlagBits();
            patternVar = compiler.compileRegularExpression(translated, flagBits);
        } else {

            String regexVar = compiler.compileToCharSequence(args[1]);
            String flagsVar;
            // With two arguments, the flags default to the Java empty-string literal.
            if (exp.getNumberOfArguments() == 3) {
               flagsVar = compiler.compileToCharSequence(args[2]);
            } else {
               flagsVar = "\"\"";
            }
            String compiledPatternVar = "regex" + n;

            // On this route, pattern compilation happens in the generated code, through the
            // platform from the configuration, rather than at compile time.
            compiler.declare(
                    RegularExpression.class,
                    compiledPatternVar,
                    "config.getPlatform().compileRegularExpression(" + regexVar
                            + ", config.getXMLVersion(), 0, " + flagsVar + ")", true);
            patternVar = compiledPatternVar;
        }
        compiler.emit(result.output(compiler, patternVar + ".containsMatch(" + argVar + ")"));

        return result.getVariableName();
    }

}
