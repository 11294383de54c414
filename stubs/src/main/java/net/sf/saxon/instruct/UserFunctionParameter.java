/* Part of the engine stand-in: a parameter of a user-defined function, held in a local slot. */
package net.sf.saxon.instruct;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.value.SequenceType;

/**
 * A function parameter: its value is in the local slot of the call's stack frame.
 */
public class UserFunctionParameter implements Binding {

    private StructuredQName variableQName;
    private SequenceType requiredType;
    private int slotNumber;

    public UserFunctionParameter() {
    }

    public void setVariableQName(StructuredQName name) {
        variableQName = name;
    }

    public StructuredQName getVariableQName() {
        return variableQName;
    }

    public void setRequiredType(SequenceType type) {
        requiredType = type;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public ValueRepresentation evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }
}
