/* Part of the engine stand-in: something a variable reference can be bound to. */
package net.sf.saxon.expr;

import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trans.XPathException;

/**
 * The declaration of a variable: a let clause, a function parameter, or an external variable.
 */
public interface Binding {

    /** Get the slot in the local stack frame that holds the value */
    int getLocalSlotNumber();

    /** Get the value of the variable in a dynamic context */
    ValueRepresentation evaluateVariable(XPathContext context) throws XPathException;

    StructuredQName getVariableQName();
}
