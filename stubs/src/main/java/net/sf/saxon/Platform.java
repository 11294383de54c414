/* Part of the engine stand-in: the services that depend on the platform (Java). */
package net.sf.saxon;

import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.regex.RegularExpression;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * The Java platform.
 */
public class Platform {

    static final Platform THE_INSTANCE = new Platform();

    public boolean isJava() {
        return true;
    }

    public String getPlatformVersion() {
        return "Java version " + System.getProperty("java.version");
    }

    public String getPlatformSuffix() {
        return "J";
    }

    /**
     * Say whether a collator can make collation keys: only the codepoint collator can here.
     */
    public boolean canReturnCollationKeys(StringCollator collator) {
        return collator instanceof CodepointCollator;
    }

    /**
     * Compile a regular expression.
     * @param syntax 0 for XPath syntax
     * @throws XPathException if the regex or the flags are invalid
     */
    public RegularExpression compileRegularExpression(String regex, int xmlVersion, int syntax, String flags)
            throws XPathException {
        return new JRegularExpression(regex, xmlVersion, syntax, flags);
    }
}
