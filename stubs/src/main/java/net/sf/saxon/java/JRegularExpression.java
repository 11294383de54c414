/* Part of the engine stand-in: a regular expression run by java.util.regex. */
package net.sf.saxon.java;

import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.trans.XPathException;

/**
 * An XPath regular expression compiled to a java.util.regex Pattern. The stand-in takes the
 * regex as Java syntax (the common subset), with the flags s, m, i and x.
 */
public class JRegularExpression implements RegularExpression {

    private Pattern pattern;
    private String javaRegex;
    private int flagBits;

    /**
     * Compile an XPath regular expression.
     * @throws XPathException FORX0001 for bad flags, FORX0002 for a bad regex
     */
    public JRegularExpression(String regex, int xmlVersion, int syntax, String flags) throws XPathException {
        flagBits = 0;
        javaRegex = regex;
        for (int i = 0; i < flags.length(); i++) {
            char c = flags.charAt(i);
            if (c == 's') {
                flagBits |= Pattern.DOTALL;
            } else if (c == 'm') {
                flagBits |= Pattern.MULTILINE;
            } else if (c == 'i') {
                flagBits |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
            } else if (c == 'x') {
                // Whitespace is removed everywhere, even inside square-bracket character classes,
                // which the XPath x flag leaves alone; the regex otherwise reaches Java unchanged
                // and xmlVersion and syntax are ignored, where Saxon first translates XPath regex
                // syntax into Java syntax.
                javaRegex = javaRegex.replaceAll("[ \\t\\n\\r]", "");
            } else {
                throw new XPathException("Invalid regular expression flag " + c, "FORX0001");
            }
        }
        try {
            pattern = Pattern.compile(javaRegex, flagBits);
        } catch (PatternSyntaxException e) {
            throw new XPathException("Invalid regular expression: " + e.getMessage(), "FORX0002");
        }
    }

    /**
     * Make a regular expression from an already translated Java regex (used by generated code).
     */
    public JRegularExpression(String javaRegex, int flagBits) {
        this.javaRegex = javaRegex;
        this.flagBits = flagBits;
        pattern = Pattern.compile(javaRegex, flagBits);
    }

    public String getJavaRegularExpression() {
        return javaRegex;
    }

    public int getFlagBits() {
        return flagBits;
    }

    public boolean matches(CharSequence input) {
        return pattern.matcher(input).matches();
    }

    public boolean containsMatch(CharSequence input) {
        return pattern.matcher(input).find();
    }
}
