/* Part of the engine stand-in: a reference to the value supplied for a parameter, by slot. */
package net.sf.saxon.expr;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * Reads the value in a local variable slot, where a caller has put a parameter value.
 */
public class SuppliedParameterReference extends Expression {

    private int slotNumber;

    public SuppliedParameterReference(int slot) {
        slotNumber = slot;
    }

    public int getSlotNumber() {
        return slotNumber;
    }

    public int computeDependencies() {
        return StaticProperty.DEPENDS_ON_LOCAL_VARIABLES;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return Value.asIterator(context.evaluateLocalVariable(slotNumber));
    }

    public Expression copy() {
        return new SuppliedParameterReference(slotNumber);
    }
}
