/* Part of the engine stand-in: the function fn:format-date(), format-time() and format-dateTime() (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;

/**
 * The function fn:format-date(), format-time() and format-dateTime(). The engine's function library is not part of the stand-in.
 */
public class FormatDate extends SystemFunction {

    public Item evaluateItem(XPathContext context) {
        // This stub throws, whereas Saxon returns the formatted string.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate " + getClass().getName());
    }
}
