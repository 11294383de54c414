/* Part of the engine stand-in: the function fn:lang() (only isLang(), which compiled queries call, is evaluated). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;

/**
 * The function fn:lang(). The engine's function library is not part of the stand-in.
 */
public class Lang extends SystemFunction {

    public Item evaluateItem(XPathContext context) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate " + getClass().getName());
    }

    /** Test whether the language of a node (its xml:lang) is the given one or a sublanguage */
    public static boolean isLang(String arglang, NodeInfo target) {
        for (NodeInfo n = target; n != null; n = n.getParent()) {
            String doclang = n.getAttributeValue(StandardNames.XML_LANG);
            if (doclang != null) {
                int len = arglang.length();
                return doclang.regionMatches(true, 0, arglang, 0, len) &&
                        (doclang.length() == len || doclang.charAt(len) == '-');
            }
        }
        return false;
    }
}
