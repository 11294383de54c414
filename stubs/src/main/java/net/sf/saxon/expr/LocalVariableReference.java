/* Part of the engine stand-in: a reference to a local variable, read from its slot. */
package net.sf.saxon.expr;

import net.sf.saxon.om.ValueRepresentation;

/**
 * A reference to a variable held in the local stack frame.
 */
public class LocalVariableReference extends VariableReference {

    public LocalVariableReference(Binding binding) {
        super(binding);
    }

    public int getSlotNumber() {
        return binding.getLocalSlotNumber();
    }

    public ValueRepresentation evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(getSlotNumber());
    }

    public Expression copy() {
        return new LocalVariableReference(binding);
    }
}
