/* Part of the engine stand-in: the matches of a regular expression in a string (analyze-string). */
package net.sf.saxon.regex;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * Iterates over the matching and non-matching substrings of a string.
 */
public interface RegexIterator extends SequenceIterator {

    /** Get the captured groups of the current match, as string values */
    SequenceIterator getRegexGroupIterator() throws XPathException;
}
