/* Part of the engine stand-in: the shared base of the expressions that wrap one operand. */
package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * An expression with one operand; unless a subclass says otherwise it has the operand's item
 * type and cardinality.
 */
abstract class SingleOperandExpression extends Expression {

    Expression operand;

    SingleOperandExpression(Expression operand) {
        this.operand = operand;
        adoptChildExpression(operand);
    }

    public Expression getBaseExpression() {
        return operand;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return operand.getItemType(th);
    }

    protected int computeCardinality() {
        return operand.getCardinality();
    }

    public Iterator iterateSubExpressions() {
        return new MonoIterator(operand);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (operand == original) {
            operand = replacement;
            return true;
        }
        return false;
    }
}
