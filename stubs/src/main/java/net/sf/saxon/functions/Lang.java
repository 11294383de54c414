/* Part of the engine stand-in: the function fn:lang() (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;

/**
 * The function fn:lang(). The engine's function library is not part of the stand-in.
 */
public class Lang extends SystemFunction {

    public Item evaluateItem(XPathContext context) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate " + getClass().getName());
    }

    /** Test whether the language of a node (its xml:lang) is the given one or a sublanguage */
    public static boolean isLang(String arglang, NodeInfo target) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate lang()");
    }
}
