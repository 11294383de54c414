/* Part of the engine stand-in: "let $x := sequence return action", binding a local variable slot. */
package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceType;

/**
 * A let expression. The value of the sequence is put in the local slot of the variable, then the
 * action is evaluated.
 */
public class LetExpression extends Expression implements Binding {

    private StructuredQName variableName;
    private SequenceType requiredType;
    private Expression sequence;
    private Expression action;
    private int slotNumber = 0;
    private int refCount = 0;
    private boolean indexedVariable = false;

    public LetExpression() {
    }

    public void setSequence(Expression sequence) {
        this.sequence = sequence;
        adoptChildExpression(sequence);
    }

    public Expression getSequence() {
        return sequence;
    }

    public void setAction(Expression action) {
        this.action = action;
        adoptChildExpression(action);
    }

    public Expression getAction() {
        return action;
    }

    public void setRequiredType(SequenceType requiredType) {
        this.requiredType = requiredType;
    }

    public SequenceType getRequiredType() {
        return requiredType;
    }

    public void setVariableQName(StructuredQName name) {
        variableName = name;
    }

    public StructuredQName getVariableQName() {
        return variableName;
    }

    /** The variable name as written (without the "$") */
    public String getVariableName() {
        return variableName == null ? "" : variableName.getDisplayName();
    }

    public int getLocalSlotNumber() {
        return slotNumber;
    }

    public void setSlotNumber(int slot) {
        slotNumber = slot;
    }

    /** The number of references made to the variable, as counted when they were created */
    public int getNominalReferenceCount() {
        return refCount;
    }

    void addReference() {
        refCount++;
    }

    /** Mark the variable as one whose value is to be indexed (for filters on it) */
    public void setIndexedVariable() {
        indexedVariable = true;
    }

    public boolean isIndexedVariable() {
        return indexedVariable;
    }

    public ValueRepresentation evaluateVariable(XPathContext context) {
        return context.evaluateLocalVariable(slotNumber);
    }

    /** Evaluate the sequence and put its value in the slot */
    private void bind(XPathContext context) throws XPathException {
        ValueRepresentation value;
        if (indexedVariable) {
            value = context.getConfiguration().getOptimizer().makeIndexedValue(sequence.iterate(context));
        } else {
            // The value is computed before the action runs, even if the action never reads it, so
            // an error in the sequence is raised here. Saxon may defer that evaluation, depending
            // on how often the variable is referenced.
            value = ExpressionTool.eagerEvaluate(sequence, context);
        }
        context.setLocalVariable(slotNumber, value);
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        bind(context);
        return action.iterate(context);
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        bind(context);
        return action.evaluateItem(context);
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        bind(context);
        return action.effectiveBooleanValue(context);
    }

    public void process(XPathContext context) throws XPathException {
        bind(context);
        action.process(context);
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        bind(context);
        action.evaluatePendingUpdates(context, pul);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return action.getItemType(th);
    }

    protected int computeCardinality() {
        return action.getCardinality();
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(sequence, action);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (sequence == original) {
            sequence = replacement;
            found = true;
        }
        if (action == original) {
            action = replacement;
            found = true;
        }
        return found;
    }

    /** Copy; references to this variable within the copied action are bound to the copy */
    public Expression copy() {
        LetExpression let = new LetExpression();
        let.variableName = variableName;
        let.requiredType = requiredType;
        let.slotNumber = slotNumber;
        let.refCount = refCount;
        let.indexedVariable = indexedVariable;
        let.setSequence(sequence.copy());
        Expression newAction = action.copy();
        rebind(newAction, this, let);
        let.setAction(newAction);
        return let;
    }

    private static void rebind(Expression exp, Binding oldBinding, Binding newBinding) {
        if (exp instanceof VariableReference && ((VariableReference)exp).binding == oldBinding) {
            ((VariableReference)exp).binding = newBinding;
        }
        for (Iterator it = exp.iterateSubExpressions(); it.hasNext();) {
            Expression child = (Expression)it.next();
            if (child != null) {
                rebind(child, oldBinding, newBinding);
            }
        }
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("let");
        out.emitAttribute("variable", getVariableName());
        out.emitAttribute("slot", "" + slotNumber);
        sequence.explain(out);
        out.startSubsidiaryElement("return");
        action.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }
}
