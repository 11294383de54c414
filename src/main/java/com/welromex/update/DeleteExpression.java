package com.welromex.update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;

/**
* A DeleteExpression deletes a sequence of nodes from their parents
*/
public class DeleteExpression extends BasicUpdatingExpression {

    private Expression targetExpression;

    /**
     * Create a delete expression
     *
     * @param target the expression used to select the nodes to be deleted
     */

    public DeleteExpression(Expression target) {
        targetExpression = target;
    }

    /**
     * Iterate through the sub-expressions of this expression
     *
     * @return an iterator over the single sub-expression, that is, the target expression
     */

    public Iterator iterateSubExpressions() {
        return new MonoIterator(targetExpression);
    }

    /**
     * Simplify this expression.
     * @param visitor an expression visitor
     * @return the simplified expression
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    /**
     * Type-check the expression. The target expression must deliver a sequence of nodes.
     * @param visitor an expression visitor
     * @return the type-checked expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        // The operand is type-checked first, then wrapped in a static node-sequence check that
        // reports XUTY0007.
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // role kind 10: operand of an updating expression
        RoleLocator role = new RoleLocator(10, "delete", 0);
        role.setErrorCode("XUTY0007");
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
                SequenceType.NODE_SEQUENCE, false, role, visitor);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        return this;
    }

    /**
     * Perform promotion of subexpressions
     */

    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            return this;
        }
    }

    /**
     * Copy an expression. This makes a deep copy.
     *
     * @return the copy of the original expression
     */

    public Expression copy() {
        return new DeleteExpression(targetExpression.copy());
    }

    /**
     * Diagnostic print of expression structure. The expression is written to the supplied
     * expression presenter
     *
     * @param out the expression presenter used to display the structure
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("delete");
        targetExpression.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the expression, adding a single DeleteAction covering all the selected nodes
     * to the pending update list.
     *
     * @param context The dynamic execution context
     * @param pul     The pending update list to be extended
     * @throws net.sf.saxon.trans.XPathException
     */

    public void evaluatePendingUpdates(final XPathContext context, final PendingUpdateList pul) throws XPathException {
        // An empty selection still adds a DeleteAction with an empty extent, which removes nothing
        // when applied.
        List nodes = new ArrayList();
        SequenceIterator iter = targetExpression.iterate(context);
        while (true) {
            NodeInfo node = (NodeInfo)iter.next();
            if (node == null) {
                break;
            }
            // Non-updateable nodes (SXUP0081) and parentless nodes (XUDY0020) fail here, before
            // any action is queued.
            if (!(node instanceof MutableNodeInfo)) {
                XPathException err = new XPathException("Node to be deleted is not an updateable node", "SXUP0081");
                err.setLocator(this);
                throw err;
            }
            if (node.getParent() == null) {
                XPathException err = new XPathException("Node to be deleted has no parent node", "XUDY0020");
                err.setLocator(this);
                throw err;
            }
            nodes.add(node);
        }
        // The nodes are gathered now rather than re-evaluated at apply time, when the tree may
        // already have changed.
        SequenceExtent extent = new SequenceExtent(nodes);
        // pul must be a PendingUpdateListImpl. Errors it raises get this expression's location and
        // context if they lack them.
        try {
            ((PendingUpdateListImpl)pul).add(new DeleteAction(extent));
        } catch (XPathException e) {
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }
    }

}
