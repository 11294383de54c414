package com.welromex.extra;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.SimpleExpression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CompileTimeFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.AnalyzeString;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.StringValue;

/**
 * This class provides the extension function saxon:analyze-string(), which works like
 * xsl:analyze-string but uses explicit callbacks for processing matching and non-matching substrings.
 * <p/>
 * The arguments are the input string, the regex, a function (obtained using saxon:function())
 * to be called for each matching substring, a function to be called for each non-matching
 * substring, and optionally the regex flags. The matching callback is passed the matching
 * substring and the sequence of regex groups; the non-matching callback is passed the
 * non-matching substring.
 */

public class AnalyzeStringFunction extends CompileTimeFunction {

    /*@NotNull*/
    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        // Let the superclass simplify the call before its arguments are read below.
        super.simplify(visitor);

        Expression select = argument[0];
        Expression regex = argument[1];
        StaticContext env = visitor.getStaticContext();
        Configuration config = visitor.getConfiguration();
        VendorFunctionLibrary lib = config.getVendorFunctionLibrary();

        // The matching callback becomes saxon:call(f, ., groups). The context item is the matched
        // substring, and RegexGroupSequence yields the groups of that match.
        Expression[] argsM = new Expression[3];
        argsM[0] = argument[2];
        argsM[1] = new ContextItemExpression();
        argsM[2] = new RegexGroupSequence();
        Expression matching = lib.makeSaxonFunction("call", env, argsM);

        // The non-matching callback receives only the substring, so this saxon:call has two
        // arguments rather than three.
        Expression[] argsN = new Expression[2];
        argsN[0] = argument[3];
        argsN[1] = new ContextItemExpression();
        Expression nonMatching = lib.makeSaxonFunction("call", env, argsN);

        // With four arguments the flags default to an empty string literal, which still passes the
        // literal test below.
        Expression flags = getNumberOfArguments() == 5 ? argument[4] : new StringLiteral(StringValue.EMPTY_STRING);

        RegularExpression pattern = null;

        // The regex is compiled now only when both the regex and the flags are literals; otherwise
        // pattern is passed on as null.
        if (regex instanceof StringLiteral && flags instanceof StringLiteral) {
            String flagstr = ((StringLiteral) flags).getStringValue();
            try {
                Platform platform = Configuration.getPlatform();
                String regexstr = ((StringLiteral) regex).getStringValue();
                int xmlVersion = config.getXMLVersion();
                pattern = platform.compileRegularExpression(regexstr, xmlVersion, 0, flagstr);
            } catch (XPathException err) {
                // Report a bad literal regex against this call before rethrowing.
                err.maybeSetLocation(this);
                throw err;
            }
        }

        // The function call is replaced by an equivalent AnalyzeString expression, which is then
        // simplified in turn.
        AnalyzeString exp = new AnalyzeString(select, regex, flags, matching, nonMatching, pattern);
        ExpressionTool.copyLocationInfo(this, exp);
        return visitor.simplify(exp);
    }

    /**
     * Expression returning the regex groups of the current match
     */
    static class RegexGroupSequence extends SimpleExpression {
        public int getImplementationMethod() {
            return Expression.ITERATE_METHOD;
        }

        /*@NotNull*/
        public SequenceIterator iterate(XPathContext context) throws XPathException {
            // This is meaningful only while a match is being processed, since the groups come from
            // the current regex iterator in the dynamic context.
            return context.getCurrentRegexIterator().getRegexGroupIterator();
        }

        public int computeDependencies() {
            // depends on the current regex match
            return 64;
        }

    }
}
