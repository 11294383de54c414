/* Part of the engine stand-in: a variable declared in an IndependentContext. */
package net.sf.saxon.sxpath;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;

/**
 * An external variable of a free-standing XPath expression; its value is held in a slot of
 * the dynamic context's stack frame.
 */
public final class XPathVariable implements Binding {

    private StructuredQName name;
    private int slot;

    XPathVariable(StructuredQName name, int slot) {
        this.name = name;
        this.slot = slot;
    }

    public int getLocalSlotNumber() {
        return slot;
    }

    public ValueRepresentation evaluateVariable(XPathContext context) throws XPathException {
        // Throws here; Saxon reads the value from this slot of the context's stack frame.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate XPath");
    }

    public StructuredQName getVariableQName() {
        return name;
    }
}
