/* Part of the engine stand-in: analyze-string, evaluating an action for each matching and non-matching substring. */
package net.sf.saxon.instruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

/**
 * Splits a string into the substrings that match a regular expression and those that do not,
 * evaluating the matching or non-matching action with each substring as the context item.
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
        RegularExpression re = pattern;
        if (re == null) {
            re = Configuration.getPlatform().compileRegularExpression(regex.evaluateAsString(context).toString(),
                    context.getConfiguration().getXMLVersion(), 0, flags.evaluateAsString(context).toString());
        }
        JRegularExpression jre = (JRegularExpression)re;
        String input = select.evaluateAsString(context).toString();
        final Segments segments = new Segments();
        segments.split(Pattern.compile(jre.getJavaRegularExpression(), jre.getFlagBits()).matcher(input), input);
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(segments);
        c2.setCurrentRegexIterator(segments);
        return new ContextMappingIterator(new ContextMappingFunction() {
            public SequenceIterator map(XPathContext c) throws XPathException {
                return (segments.groups.get(segments.position - 1) != null ? matching : nonMatching).iterate(c);
            }
        }, c2);
    }

    public Expression copy() {
        return new AnalyzeString(select.copy(), regex.copy(), flags.copy(),
                matching.copy(), nonMatching.copy(), pattern);
    }

    /** The substrings in order; groups holds the captured groups of a match, null for a non-match */
    private static class Segments implements RegexIterator {
        List texts = new ArrayList();
        List groups = new ArrayList();
        int position = 0;

        void split(Matcher m, String input) throws XPathException {
            int prev = 0;
            while (m.find()) {
                // This stub raises FORX0003 only when a zero-length match is actually found,
                // whereas Saxon raises XTDE1150 for any regex that can match a zero-length string,
                // checked before matching.
                if (m.end() == m.start()) {
                    throw new XPathException("The regular expression matches a zero-length string", "FORX0003");
                }
                if (m.start() > prev) {
                    texts.add(input.substring(prev, m.start()));
                    groups.add(null);
                }
                List g = new ArrayList();
                for (int i = 1; i <= m.groupCount(); i++) {
                    g.add(StringValue.makeStringValue(m.group(i) == null ? "" : m.group(i)));
                }
                texts.add(m.group());
                groups.add(g);
                prev = m.end();
            }
            if (prev < input.length()) {
                texts.add(input.substring(prev));
                groups.add(null);
            }
        }

        public Item next() {
            if (position >= 0 && position < texts.size()) {
                position++;
                return current();
            }
            position = -1;
            return null;
        }

        public Item current() {
            return position > 0 ? StringValue.makeStringValue((String)texts.get(position - 1)) : null;
        }

        public int position() {
            return position;
        }

        public void close() {
        }

        public SequenceIterator getAnother() {
            Segments s = new Segments();
            s.texts = texts;
            s.groups = groups;
            return s;
        }

        public int getProperty() {
            return 0;
        }

        public SequenceIterator getRegexGroupIterator() {
            return new SequenceExtent((List)groups.get(position - 1)).iterate();
        }
    }
}
