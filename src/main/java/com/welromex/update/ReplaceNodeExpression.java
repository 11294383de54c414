/*
 * Compiles and evaluates an XQuery Update "replace node" expression: the target operand must yield
 * one node, and the replacement operand yields the nodes to put in its place. The compile-time
 * methods (simplify, typeCheck, optimize, promote) each rewrite both operand fields in place and
 * return this object, so the fields change as compilation proceeds. At run time,
 * evaluatePendingUpdates checks the target and its parent, sorts replacement items into attributes
 * and other items, and adds one action to the pending update list without touching the tree.
 * Non-attribute items are first copied into a temporary document made by the parent's own builder,
 * and that document's children become the new nodes.
 */
package com.welromex.update;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.NodeImpl;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/*
*
* The "replace node" expression
*/

public class ReplaceNodeExpression extends BasicUpdatingExpression {

    /**
     * Expression selecting the node to replace; typeCheck narrows it to a single node.
     */
    private Expression targetExpression;
    private Expression replacement;
    /**
     * Compared only with Validation.PRESERVE: in that mode replacement attributes keep their type
     * annotation and ID/IDREF flags, and the node action is told to preserve; any other value
     * gives attributes the xs:untypedAtomic type.
     */
    private int constructionMode;

    /**
     * Construct a "replace node" expression
     * @param target an expression to select the target node (the node to be replaced)
     * @param replacement an expression returning the set of nodes to be used as a replacement.
     * @param constructionMode the construction mode (preserve or strip)
    */

    public ReplaceNodeExpression(Expression target, Expression replacement, int constructionMode) {
        this.targetExpression = target;
        this.replacement = replacement;
        this.constructionMode = constructionMode;
    }

    /**
     * Get a list of all subexpressions
     */

    public Iterator iterateSubExpressions() {
        // Yields the target first, then the replacement, in the order the parser read them.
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

        // Static check that the target is exactly one node; a mismatch is reported with code
        // XUTY0008, the same code used at run time for namespace and document targets.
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
        // If the offer takes the whole expression, its result replaces this one; otherwise the
        // offer is passed down to each operand in turn.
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
        // Operands are copied recursively and the construction mode is carried over, so the copy
        // evaluates the same way.
        return new ReplaceNodeExpression(
                targetExpression.copy(), replacement.copy(), constructionMode);
    }

    /**
     * Diagnostic print of expression structure
     * @param out the expression presentation destination
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("replaceNodes");
        targetExpression.explain(out);
        replacement.explain(out);
        out.endElement();
    }


    /**
    * Evaluate the expression to return a set of actions for subsequent execution
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // Collects the non-attribute replacement items; it is filled only when the target is not
        // an attribute.
        List content = new ArrayList();

        // The checks run in a fixed order, so an empty target reports XUDY0027 before any test on
        // node kind, parent or updatability.
        NodeInfo target = (NodeInfo)targetExpression.evaluateItem(context);
        if (target == null) {
            XPathException err = new XPathException(
                    "Target of replace expression must not be empty", "XUDY0027");
            err.setLocator(this);
            throw err;
        }
        int kind = target.getNodeKind();
        if (kind == Type.NAMESPACE) {
            XPathException err = new XPathException(
                    "Target of replace expression must not be a namespace node", "XUTY0008");
            err.setLocator(this);
            throw err;
        }
        if (kind == Type.DOCUMENT) {
            XPathException err = new XPathException(
                    "Target of replace expression must not be a document node", "XUTY0008");
            err.setLocator(this);
            throw err;
        }

        // The parent is needed in both branches: attribute replacements are queued against it, and
        // its builder creates new nodes. A target with no parent fails with XUDY0009.
        NodeInfo parent = target.getParent();
        if (parent == null) {
            XPathException err = new XPathException(
                    "Target node of replace expression has no parent", "XUDY0009");
            err.setLocator(this);
            throw err;
        }
        // Only the parent is tested for mutability here; the target itself is cast to
        // MutableNodeInfo later, in the non-attribute branch.
        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException(
                    "Target node of replace expression is not updateable", "SXUP0081");
            err.setLocator(this);
            throw err;
        }

        // A single pass over the replacement enforces the kind rules: attribute items are allowed
        // only for an attribute target and at most one of them, and any other item is refused for
        // an attribute target. For example, replacing @a with (@b, @c) accepts @b and then fails
        // with XUTY0011 on @c.
        SequenceIterator iter = replacement.iterate(context);
        boolean foundAttribute = false;
        while(true) {
            Item item = iter.next();
            if (item == null) break;
            boolean isAttribute = item instanceof NodeInfo &&
                        ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE;
            if (isAttribute) {
                if (kind != Type.ATTRIBUTE) {
                    XPathException err = new XPathException(
                            "An attribute node cannot replace a node that is not itself an attribute",
                            "XUTY0011");
                    err.setLocator(this);
                    throw err;
                } else if (foundAttribute) {
                    XPathException err = new XPathException(
                            "An attribute node cannot be replaced with a sequence of several attributes",
                            "XUTY0011");
                    err.setLocator(this);
                    throw err;
                } else {
                    foundAttribute = true;
                    NodeInfo att = (NodeInfo)item;
                    // Outside preserve mode the new attribute is typed xs:untypedAtomic with no
                    // flags; in preserve mode it takes the source attribute's annotation, plus one
                    // flag bit if it is an ID and another if it is an IDREF.
                    int typeCode = StandardNames.XS_UNTYPED_ATOMIC;
                    int properties = 0;
                    if (constructionMode == Validation.PRESERVE) {
                        typeCode = att.getTypeAnnotation();
                        if (att.isId()) {
                            properties |= 0x800;
                        }
                        if (att.isIdref()) {
                            properties |= 0x1000;
                        }
                    }
                    // Queues the replacement on the parent, naming the old attribute by the
                    // target's name code and giving the new name, type, string value and flags.
                    try {
                        ((PendingUpdateListImpl)pul).add(new ReplaceAttributeAction(
                                parent, target.getNameCode(), att.getNameCode(), typeCode,
                                att.getStringValueCS(), properties)
                        );
                    } catch (XPathException e) {
                        // The maybeSet calls add location and context only if the exception does
                        // not already carry them.
                        e.maybeSetLocation(this);
                        e.maybeSetContext(context);
                        throw e;
                    }

                }

            } else {
                if (kind == Type.ATTRIBUTE) {
                    XPathException err = new XPathException(
                            "An attribute node cannot be replaced with a node that is not itself an attribute",
                            "XUTY0011");
                    err.setLocator(this);
                    throw err;
                } else {
                    // Non-attribute items, including atomic values, are buffered and copied into a
                    // temporary tree after the loop.
                    content.add(item);
                }
            }
        }
        // Passes -1 name and type codes and a null value in place of a new attribute.
        if (kind == Type.ATTRIBUTE && !foundAttribute) {
            // delete the target attribute
            try {
                ((PendingUpdateListImpl)pul).add(new ReplaceAttributeAction(
                    parent, target.getNameCode(), -1, -1, null, 0));
            } catch (XPathException e) {
                e.maybeSetLocation(this);
                e.maybeSetContext(context);
                throw e;
            }
        } else {
            // Reaching here with foundAttribute true means the attribute action was already queued
            // inside the loop, so nothing more is done.
            if (!foundAttribute) {
                // Passes a zero-length array of new nodes.
                if (content.isEmpty()) {
                    // delete the target node
                    try {
                        ((PendingUpdateListImpl)pul).add(new ReplaceNodeAction(
                             new NodeImpl[0],
                             (MutableNodeInfo)target,
                             (constructionMode == Validation.PRESERVE)));
                    } catch (XPathException e) {
                        e.maybeSetLocation(this);
                        e.maybeSetContext(context);
                        throw e;
                    }
                } else {

                    // The replacement sequence can consist only of nodes

                    // Build a temporary tree containing the nodes of the node to be replaced.
                    // We do this to ensure that any necessary validation is carried out and early binding of
                    // attribute values to DTD datatypes is done. However, we don't yet attach the tree to the actual
                    // target document

                    XPathContext minorContext = context.newMinorContext();
                    minorContext.setOrigin(this);
                    // The builder comes from the parent node, so the new nodes belong to the same
                    // tree implementation as the document they will join.
                    Builder builder = ((MutableNodeInfo)parent).newBuilder();
                    Controller controller = context.getController();
                    builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
                    PipelineConfiguration pipe = controller.makePipelineConfiguration();
                    // The pipeline takes the controller's configuration and this expression's host
                    // language before the receiver is wired to the builder.
                    pipe.setHostLanguage(getHostLanguage());
                    builder.setPipelineConfiguration(pipe);
                    TreeReceiver out = new TreeReceiver(builder);
                    out.setPipelineConfiguration(pipe);
                    // The receiver must be opened and a document started before nodes are
                    // appended, and the document must be ended and the receiver closed before the
                    // builder's root is read.
                    out.open();
                    out.startDocument(0);
                    for (Iterator ci = content.iterator(); ci.hasNext();) {
                        Item n = (Item)ci.next();
                        // Each item is copied together with all its in-scope namespaces.
                        out.append(n, 0, NodeInfo.ALL_NAMESPACES);
                    }
                    out.endDocument();
                    out.close();

                    // The temporary document's children are the copied replacement nodes, in
                    // order; for example, content of one element and one comment gives a two-entry
                    // array.
                    DocumentInfo root = (DocumentInfo)builder.getCurrentRoot();
                    AxisIterator top = root.iterateAxis(Axis.CHILD);
                    // The child axis is read into an extent first, so its length is known before
                    // the array is sized.
                    Value extent = Value.asValue(SequenceExtent.makeSequenceExtent(top));
                    int len = extent.getLength();
                    NodeInfo[] array = new NodeInfo[len];
                    for (int i=0; i<len; i++) {
                        array[i] = (NodeInfo)extent.itemAt(i);
                    }

                    // The boolean tells the action whether the construction mode is preserve.
                    try {
                    ((PendingUpdateListImpl)pul).add(
                            new ReplaceNodeAction(array, (MutableNodeInfo)target, (constructionMode == Validation.PRESERVE)));
                    } catch (XPathException e) {
                        e.maybeSetLocation(this);
                        e.maybeSetContext(context);
                        throw e;
                    }
                }
            }

        }

    }


}
