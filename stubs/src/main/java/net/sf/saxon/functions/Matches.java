/* Part of the engine stand-in: the function matches() (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.regex.RegularExpression;

/**
 * The function matches(). The engine's function library is not part of the stand-in.
 */
public class Matches extends SystemFunction {

    private RegularExpression regexp = null;

    /** Get the regular expression if it was compiled at compile time, else null */
    public RegularExpression getCompiledRegularExpression() {
        // This is always null in this stub, whereas Saxon compiles a literal regex and flags
        // early.
        return regexp;
    }

    public Item evaluateItem(XPathContext context) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate matches()");
    }
}
