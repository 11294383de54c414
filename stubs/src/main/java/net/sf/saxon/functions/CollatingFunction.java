/* Part of the engine stand-in: a function with an optional collation argument. */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * A function whose argument at a given position, if present, names a collation. The stand-in
 * knows only the Unicode codepoint collation.
 */
public abstract class CollatingFunction extends SystemFunction {

    /** The codepoint collation URI */
    public static final String CODEPOINT_COLLATION_URI = "http://www.w3.org/2005/xpath-functions/collation/codepoint";

    protected StringCollator stringCollator = null;

    /** Get the collation known statically, or null if it is decided at run time */
    public StringCollator getStringCollator() {
        return stringCollator;
    }

    /**
     * Get the collation named by argument arg, or the default collation if there is no such
     * argument.
     */
    protected StringCollator getCollator(int arg, XPathContext context) throws XPathException {
        if (stringCollator != null) {
            return stringCollator;
        }
        if (arg >= argument.length) {
            return context.getDefaultCollation();
        }
        String uri = argument[arg].evaluateAsString(context).toString();
        if (uri.equals(CODEPOINT_COLLATION_URI)) {
            return CodepointCollator.getInstance();
        }
        // Saxon also accepts collations declared for the query and resolves a relative URI against
        // the base URI, but this stub rejects any other URI.
        XPathException err = new XPathException("Unknown collation " + uri, "FOCH0002");
        err.setLocator(this);
        throw err;
    }
}
