/* Part of the engine stand-in: an offer to move a subexpression out of a loop (the stand-in moves none). */
package net.sf.saxon.expr;

/**
 * An offer made to subexpressions during optimization. The action says what kind of offer it is.
 */
public class PromotionOffer {

    public Optimizer optimizer;
    public int action;

    public PromotionOffer(Optimizer optimizer) {
        this.optimizer = optimizer;
    }

    /**
     * Ask whether the expression accepts the offer; returns its replacement, or null if it
     * does not. The stand-in does not promote, so the answer is always null.
     */
    public Expression accept(Expression child) {
        return null;
    }
}
