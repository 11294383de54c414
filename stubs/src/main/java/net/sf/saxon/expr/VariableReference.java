/* Part of the engine stand-in: a reference to a variable, read through its binding. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * A variable reference: its value is the value of the binding.
 */
public class VariableReference extends Expression {

    protected Binding binding;

    public VariableReference(Binding binding) {
        this.binding = binding;
        if (binding instanceof LetExpression) {
            ((LetExpression)binding).addReference();
        }
    }

    public Binding getBinding() {
        return binding;
    }

    public ItemType getItemType(TypeHierarchy th) {
        // Only a let binding gives a type here; other bindings give item(). Saxon uses the static
        // type fixed on the reference.
        if (binding instanceof LetExpression && ((LetExpression)binding).getSequence() != null) {
            return ((LetExpression)binding).getSequence().getItemType(th);
        }
        return AnyItemType.getInstance();
    }

    protected int computeCardinality() {
        if (binding instanceof LetExpression && ((LetExpression)binding).getSequence() != null) {
            return ((LetExpression)binding).getSequence().getCardinality();
        }
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int computeDependencies() {
        // This is always local here, even for a global binding, which Saxon gives no dependency.
        return StaticProperty.DEPENDS_ON_LOCAL_VARIABLES;
    }

    public ValueRepresentation evaluateVariable(XPathContext context) throws XPathException {
        return binding.evaluateVariable(context);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return Value.asIterator(evaluateVariable(context));
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return Value.asItem(evaluateVariable(context));
    }

    public Expression copy() {
        return new VariableReference(binding);
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("variableReference");
        out.emitAttribute("name", binding.getVariableQName() == null ? "" : binding.getVariableQName().getDisplayName());
        out.endElement();
    }
}
