/* Part of the engine stand-in: the function key() (not evaluated by the stand-in). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;

/**
 * The function key(). The engine's function library is not part of the stand-in.
 */
public class KeyFn extends SystemFunction {

    private StructuredQName staticKeyName = null;

    /** Get the key name if it was known at compile time, else null */
    public StructuredQName getStaticKeyName() {
        // This is always null in this stub, whereas Saxon sets it when the key name is a literal.
        return staticKeyName;
    }

    public Item evaluateItem(XPathContext context) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate key()");
    }
}
