/* Part of the engine stand-in: a compiled regular expression. */
package net.sf.saxon.regex;

/**
 * A compiled regular expression (XPath syntax).
 */
public interface RegularExpression {

    /**
     * Say whether the whole of the input matches.
     */
    boolean matches(CharSequence input);

    /**
     * Say whether some part of the input matches.
     */
    boolean containsMatch(CharSequence input);
}
