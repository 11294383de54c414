/* Part of the engine stand-in: an expression that compares two operands. */
package net.sf.saxon.expr;

import net.sf.saxon.sort.AtomicComparer;

/**
 * A comparison of two operands.
 */
public interface ComparisonExpression {

    Expression[] getOperands();

    /** The value-comparison operator (Token.FEQ ...) applied to pairs of items */
    int getSingletonOperator();

    AtomicComparer getAtomicComparer();

    /** True if untypedAtomic operands are converted to the type of the other operand */
    boolean convertsUntypedToOther();
}
