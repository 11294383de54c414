/* Part of the engine stand-in: analyze-string (not evaluated by the stand-in). */
package net.sf.saxon.instruct;

import java.util.Arrays;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;

/**
 * Splits a string into the substrings that match a regular expression and those that do not,
 * evaluating the matching or non-matching action for each. Evaluation is not part of the stand-in.
 */
public class AnalyzeString extends Expression {

    private Expression select;
    private Expression regex;
    private Expression flags;
    private Expression matching;
    private Expression nonMatching;
    private RegularExpression pattern;

    public AnalyzeString(Expression select, Expression regex, Expression flags,
                         Expression matching, Expression nonMatching, RegularExpression pattern) {
        this.select = select;
        this.regex = regex;
        this.flags = flags;
        this.matching = matching;
        this.nonMatching = nonMatching;
        this.pattern = pattern;
    }

    public Iterator iterateSubExpressions() {
        return Arrays.asList(new Expression[]{select, regex, flags, matching, nonMatching}).iterator();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate analyze-string");
    }

    public Expression copy() {
        return new AnalyzeString(select.copy(), regex.copy(), flags.copy(),
                matching.copy(), nonMatching.copy(), pattern);
    }
}
