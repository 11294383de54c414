package com.welromex.update;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
* A CopyModifyExpression implements a transform expression, that is, an expression of the form
 * "copy $x := BIND modify ACTION return RETURN"
*/
public class CopyModifyExpression extends Expression {

    private Expression updateExp;
    private Expression returnExp;
    /**
     * Null until setCopyBindings is called. copy(), explain() and evaluation all dereference it,
     * so it must be set before any of them run.
     */
    private Expression copyBindings;
    /**
     * Passed to the pending update list when the modify clause's changes are applied.
     */
    private int validationMode;


    /**
     * Create a transform expression
     *
     * @param updateExp Expression defining the Updating Modify phase of the transform expression
     * @param returnExp Expression defining the Return phase
     * @param validationMode Validation mode required for the nodes being inserted
     */

    public CopyModifyExpression(Expression updateExp, Expression returnExp, int validationMode) {
        this.updateExp = updateExp;
        this.returnExp = returnExp;
        this.validationMode = validationMode;
    }

    /**
     * Set the copy bindings; this is done as a separate phase after the other expression components have been
     * set
     * @param copyBindings the expression that defines the values of the copied nodes
     */

    public void setCopyBindings(Expression copyBindings) {
        this.copyBindings = copyBindings;
    }

    /**
     * Set computed cardinality based on cardinality of the return clause
     *
     * @return the statically-inferred cardinality of the expression
     */

    public int computeCardinality() {
        return returnExp.getCardinality();
    }

    /**
     * Determine the data type of the items returned by this expression
     * @param th The type hierarchy cache
     * @return the type of the return expression
     */

    public ItemType getItemType(TypeHierarchy th) {
        return returnExp.getItemType(th);
    }

    /**
     * Ask whether this expression is an updating expression
     *
     * @return false (this is not an updating expression)
     */

    public boolean isUpdatingExpression() {
        return false;
    }

    /**
     * Iterate through the sub-expressions of this expression
     *
     * @return an iterator over the modify, return, and copy expressions
     */

    public Iterator iterateSubExpressions() {
        // The order is modify, return, copy. copyBindings may still be null here if
        // setCopyBindings has not run.
        Expression[] sub = new Expression[]{updateExp, returnExp, copyBindings};
        return Arrays.asList(sub).iterator();
    }

    /**
     * Check that any updating subexpressions appear only in contexts where updating expressions are allowed
     */

    public void checkForUpdatingSubexpressions() throws XPathException {
        if (!ExpressionTool.isAllowedInUpdatingContext(updateExp)) {
            throw new XPathException("Expression in modify clause must be an updating expression (or () or error())",
                    "XUST0002");
        }
        if (returnExp.isUpdatingExpression()) {
            throw new XPathException("Expression in return clause must not be an updating expression", "XUST0001");
        }
    }

    /**
     * Replace one subexpression by a replacement subexpression
     *
     * @param original    the original subexpression
     * @param replacement the replacement subexpression
     * @return true if the original subexpression is found
     */

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (updateExp == original) {
            updateExp = replacement;
            return true;
        }
        if (returnExp == original) {
            returnExp = replacement;
            return true;
        }
        if (copyBindings == original) {
            copyBindings = replacement;
            return true;
        }
        return false;
    }

    /**
     * Simplify this expression.
     * @param visitor an expression visitor
     * @return the simplified expression
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        copyBindings = visitor.simplify(copyBindings);
        updateExp = visitor.simplify(updateExp);
        returnExp = visitor.simplify(returnExp);
        return this;
    }

    /**
     * Type check this expression.
     * @param visitor an expression visitor
     * @return the type-checked expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        copyBindings = visitor.typeCheck(copyBindings, contextItemType);
        updateExp = visitor.typeCheck(updateExp, contextItemType);
        returnExp = visitor.typeCheck(returnExp, contextItemType);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        copyBindings = visitor.optimize(copyBindings, contextItemType);
        updateExp = visitor.optimize(updateExp, contextItemType);
        returnExp = visitor.optimize(returnExp, contextItemType);
        return this;
    }

    /**
     * Perform promotion of subexpressions
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        // If the offer takes the whole expression, that result replaces this one and the operands
        // are not visited.
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            updateExp = doPromotion(updateExp, offer);
            returnExp = doPromotion(returnExp, offer);
            copyBindings = doPromotion(copyBindings, offer);
            return this;
        }
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        // The copy bindings go through the setter, mirroring the two-phase construction.
        // copyBindings must be non-null at this point.
        CopyModifyExpression exp = new CopyModifyExpression(updateExp.copy(), returnExp.copy(), validationMode);
        exp.setCopyBindings(copyBindings.copy());
        return exp;
    }

    /**
     * Diagnostic print of expression structure. The expression is written to the supplied
     * expression presenter
     *
     * @param out the expression presenter used to display the structure
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("copyModify");
        out.startElement("copyBindings");
        copyBindings.explain(out);
        out.endElement();
        out.startElement("modify");
        updateExp.explain(out);
        out.endElement();
        out.startElement("return");
        returnExp.explain(out);
        out.endElement();
        out.endElement();
    }

    /**
     * Iterate over the results of the expression, returning the final result of evaluating the return clause
     * @param context The dynamic execution context
     * @return an iterator over the results after evaluating the return clause
     * @throws XPathException
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // Updates run before the return clause is evaluated, so RETURN sees the modified copies.
        // Every evaluation path below follows the same order.
        doUpdates(context);
        return returnExp.iterate(context);
    }

    /**
     * Evaluate as a single item
     *
     * @param context The dynamic execution context
     * @return the result of the RETURN clause
     * @throws net.sf.saxon.trans.XPathException
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        doUpdates(context);
        return returnExp.evaluateItem(context);
    }

   /**
     * Evaluate as an EventIterator
     * @param context The dynamic execution context
     * @return an iterator over the result of the RETURN clause
     * @throws XPathException
     */

    public EventIterator iterateEvents(XPathContext context) throws XPathException {
        doUpdates(context);
        return returnExp.iterateEvents(context);
    }

   /**
     * Process the instruction, without returning any tail calls
     *
     * @param context The dynamic execution context
     * @throws net.sf.saxon.trans.XPathException
     */

    public void process(XPathContext context) throws XPathException {
        doUpdates(context);
        returnExp.process(context);
    }

    /**
     * A new pending update list is made for each evaluation, so changes from one evaluation are
     * never reapplied by the next. The list is applied first and then checked. An empty list
     * always passes, because containsAll of an empty collection is true.
     */
    private void doUpdates(XPathContext context) throws XPathException {
        PendingUpdateList pul = context.getConfiguration().newPendingUpdateList();
        updateExp.evaluatePendingUpdates(context, pul);
        pul.apply(context, validationMode);

        // check that no updates were applied to nodes outside the copied trees

        Set copiedNodes = new HashSet();
        // copyBindings is evaluated again here. The check holds only if this yields the same nodes
        // whose trees the modify clause changed.
        SequenceIterator iter = copyBindings.iterate(context);

        while (true) {
            NodeInfo node = (NodeInfo)iter.next();
            if (node == null) {
                break;
            } else {
                copiedNodes.add(node);
            }
        }

        // Affected trees are recorded by their root nodes, so copyBindings must deliver the copied
        // roots themselves, not descendants of them.
        if (!copiedNodes.containsAll(pul.getAffectedTrees())) {
            XPathException err = new XPathException(
                    "A node that was not created during the copy phase has been updated during the modify phase");
            err.setErrorCode("XUDY0014");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }
    }

}
