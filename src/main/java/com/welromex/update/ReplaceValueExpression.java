/*
 * Compiles and evaluates an XQuery Update "replace value of node" expression, which sets the
 * string value of one target node. typeCheck wraps the replacement in a constructor that turns its
 * result into a single string and narrows the target to exactly one node; the other compile-time
 * methods rewrite both operand fields in place. At run time, evaluatePendingUpdates computes the
 * new string, checks it against the rules for the target's node kind, and queues a
 * ReplaceValueAction on the pending update list rather than changing the node directly.
 */
package com.welromex.update;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StringLiteral;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.instruct.SimpleContentConstructor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceType;

/**
 * The "replace value of" expression
 */

public class ReplaceValueExpression extends BasicUpdatingExpression {

    private Expression targetExpression;
    private Expression replacement;

    /**
     * Construct a "replace value" expression
     * @param target an expression to select the target node (the node to be replaced)
     * @param replacement an expression returning the set of notes to be used as a replacement.
     *
     */

    public ReplaceValueExpression(Expression target, Expression replacement) {
        this.targetExpression = target;
        this.replacement = replacement;
    }

    /**
     * Get a list of all subexpressions
     */

    public Iterator iterateSubExpressions() {
        return new PairIterator(targetExpression, replacement);
    }

    /**
     * Simplify the expression
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        replacement = visitor.simplify(replacement);
        return this;
    }

    /**
     * Type-check the expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        replacement = visitor.typeCheck(replacement, contextItemType);
        // Wrapping after the operand's own type check makes evaluateItem return one item whose
        // string value joins the replacement's values with a single space, so (1, 2, 3) becomes "1
        // 2 3".
        replacement = new SimpleContentConstructor(replacement, new StringLiteral(" "));

        // Same single-node target check as for replace node, reported under XUTY0008.
        RoleLocator role = new RoleLocator(10, "replace", 0);
        role.setErrorCode("XUTY0008");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.SINGLE_NODE, false, role, visitor);
        return this;
    }

    /**
     * Optimize the expression
     */

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        replacement = visitor.optimize(replacement, contextItemType);
        return this;
    }

    /**
     * Promote this expression if possible
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) return exp;
        targetExpression = doPromotion(targetExpression, offer);
        replacement = doPromotion(replacement, offer);
        return this;
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        // The copy takes the operands as they stand, so after typeCheck the replacement that is
        // copied is the wrapping constructor.
        return new ReplaceValueExpression(
                targetExpression.copy(), replacement.copy());
    }

    /**
     * Diagnostic print of expression structure
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("replaceValue");
        targetExpression.explain(out);
        replacement.explain(out);
        out.endElement();
    }

    /**
    * Evaluate the expression to return a set of actions for subsequent execution
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {

        // The replacement is evaluated before the target; an empty result becomes the empty
        // string, so the value is replaced by "".
        Item newText = replacement.evaluateItem(context);
        String newString = (newText == null ? "" : newText.getStringValue());

        NodeInfo targetNode = (NodeInfo)targetExpression.evaluateItem(context);

        XPathException err = null;

        // Only four kinds are restricted; elements, attributes and text fall through to the
        // default and accept any string. For a comment, "a--b" and "a-" are refused while "a-b"
        // passes.
        switch (targetNode.getNodeKind()) {
            case Type.PROCESSING_INSTRUCTION:
                if (newString.indexOf("?>") >=0 ) {
                    err = new XPathException(
                            "Replacement processing instruction value cannot contain '?>'", "XQDY0026");
                }
                break;
            case Type.COMMENT:
                if (newString.indexOf("--") >=0 ) {
                    err = new XPathException(
                            "Replacement comment value cannot contain two adjacent hyphens", "XQDY0072");
                } else if (newString.endsWith("-")) {
                    err = new XPathException(
                            "Replacement comment value cannot end with a hyphen", "XQDY0072");
                }
                break;
            case Type.DOCUMENT:
                err = new XPathException(
                        "Cannot replace the value of a document node", "XUTY0028");
                break;
            case Type.NAMESPACE:
                err = new XPathException(
                        "Cannot replace the value of a namespace node", "XUTY0028");
                break;
            default:
                break;
        }

        // The switch only records the error, so a single throw site attaches the locator and
        // dynamic context for every kind check.
        if (err != null) {
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }

        // Updatability is tested after the kind checks, so a non-updatable document node still
        // reports XUTY0028.
        if (!(targetNode instanceof MutableNodeInfo)) {
            err = new XPathException(
                    "Target node of replace expression is not updateable", "SXUP0081");
            err.setLocator(this);
            throw err;
        }

        // The new string is only queued here; the node changes when the pending update list
        // applies the action.
        try {
            ((PendingUpdateListImpl)pul).add(new ReplaceValueAction(newString, (MutableNodeInfo)targetNode));
        } catch (XPathException e) {
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }

    }


}
