package com.welromex.update;

import com.welromex.validate.SkipValidator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.event.Builder;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.Token;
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
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
* An InsertExpression inserts a node or a sequence of nodes into a document
* node or element node, or before or after a node.
*/
public class InsertExpression extends BasicUpdatingExpression {

    private Expression sourceExpression;
    private Expression targetExpression;
    /**
     * Token code of the position: Token.FIRST_INTO, LAST_INTO, INTO, AFTER or BEFORE.
     */
    private int position;
    /**
     * Validation.PRESERVE keeps type annotations and the ID/IDREF flags of copied attributes;
     * STRIP drops them.
     */
    private int constructionMode;

    /**
     * Create an insert expression
     *
     * @param source expression that identifies the things to be inserted
     * @param target expression that identifies where they are to be inserted
     * @param position the insert position: as first into, as last into, into, before, or after
     * @param constructionMode construction mode for nodes being copied (preserve or strip)
     */

    public InsertExpression(Expression source, Expression target, int position, int constructionMode) {
        sourceExpression = source;
        targetExpression = target;
        this.position = position;
        this.constructionMode = constructionMode;
    }

    /**
     * Iterate through the sub-expressions of this expression
     *
     * @return an iterator over the two sub-expressions, that is, the source expression (the things to be
     * inserted) and the target expression (the point where they are to be inserted)
     */

    public Iterator iterateSubExpressions() {
        return new PairIterator(sourceExpression, targetExpression);
    }

    /**
     * Simplify this expression.
     * @param visitor an expression visitor
     * @return the simplified expression
     */

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        sourceExpression = visitor.simplify(sourceExpression);
        targetExpression = visitor.simplify(targetExpression);
        return this;
    }

    /**
     * Type-check the expression. The target expression must deliver a single node.
     * @param visitor an expression visitor
     * @return the type-checked expression
     */

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sourceExpression = visitor.typeCheck(sourceExpression, contextItemType);
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        // role kind 10: operand of an updating expression
        RoleLocator role = new RoleLocator(10, "insert", 1);
        role.setErrorCode((position == Token.BEFORE || position == Token.AFTER ?
                "XUTY0006" : "XUTY0005"));
        // A static check that the target is a single node. The error code chosen above depends on
        // the position.
        targetExpression = TypeChecker.staticTypeCheck(targetExpression,
            SequenceType.SINGLE_NODE, false, role, visitor);
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        sourceExpression = visitor.optimize(sourceExpression, contextItemType);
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
            sourceExpression = doPromotion(sourceExpression, offer);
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
        return new InsertExpression(
            sourceExpression.copy(), targetExpression.copy(), position, constructionMode);
    }

    /**
     * Diagnostic print of expression structure. The expression is written to the supplied
     * expression presenter
     *
     * @param out the expression presenter used to display the structure
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("insert");
        out.emitAttribute("position", Token.tokens[position]);
        out.emitAttribute("constructionMode", Validation.toString(constructionMode));
        sourceExpression.explain(out);
        targetExpression.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the expression, adding the resulting pending update actions to the pending update list
     *
     * @param context The dynamic execution context
     * @param pul     The pending update list to be extended
     * @throws net.sf.saxon.trans.XPathException
     */

    public void evaluatePendingUpdates(final XPathContext context, final PendingUpdateList pul) throws XPathException {
        // Non-attribute items are buffered here and inserted later as one InsertAction. Each
        // attribute gets its own action as soon as it is met.
        List content = new ArrayList();

        // The target is evaluated and checked before the source is read, so target errors are
        // reported first.
        NodeInfo target = (NodeInfo)targetExpression.evaluateItem(context);

        if (target == null) {
            XPathException e = new XPathException("Target of insert expression must not be empty", "XUDY0027");
            e.setLocator(this);
            e.setXPathContext(context);
            throw e;
        }

        int kind = target.getNodeKind();
        if (position == Token.BEFORE || position == Token.AFTER) {
            if (!(kind == Type.ELEMENT || kind == Type.TEXT || kind == Type.COMMENT || kind == Type.PROCESSING_INSTRUCTION)) {
                XPathException e = new XPathException("When inserting before or after a node, " +
                        "that node must be an element, text, comment, or processing-instruction node", "XUTY0006");
                e.setLocator(this);
                e.setXPathContext(context);
                throw e;
            }
        } else {
            if (!(kind == Type.ELEMENT || kind == Type.DOCUMENT)) {
                XPathException e = new XPathException("When inserting into a target node, that node" +
                        " must be an element or document node", "XUTY0005");
                e.setLocator(this);
                e.setXPathContext(context);
                throw e;
            }
        }

        // For before/after, the node that gains children is the target's parent; for the into
        // forms it is the target itself. Either way, that node must be updateable.
        NodeInfo parent = (position == Token.BEFORE || position == Token.AFTER ?
                target.getParent() : target);

        if (parent == null) {
            XPathException err = new XPathException("Target node of insert before or after has no parent", "XUDY0029");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }

        if (!(parent instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Target node of insert expression is not updateable", "SXUP0081");
            err.setLocator(this);
            err.setXPathContext(context);
            throw err;
        }

        boolean foundNonAttribute = false;

        SequenceIterator iter = sourceExpression.iterate(context);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            // Once any non-attribute item has been seen, a later attribute is an error, so the
            // source must list its attributes first.
            if (item instanceof NodeInfo && ((NodeInfo)item).getNodeKind() == Type.ATTRIBUTE) {
                if (foundNonAttribute) {
                    XPathException err = new XPathException("Attributes must precede non-attributes in the " +
                            "list of nodes to be inserted", "XUTY0004");
                    err.setLocator(this);
                    err.setXPathContext(context);
                    throw err;
                }
                // Attributes can only go onto an element: the target for the into forms, or the
                // target's parent for before/after.
                if (parent.getNodeKind() != Type.ELEMENT) {
                    if (position == Token.BEFORE || position == Token.AFTER) {
                        XPathException err = new XPathException("When inserting an attribute before or after a node, " +
                                "that node must have a parent and the parent must be an element", "XUDY0030");
                        err.setLocator(this);
                        err.setXPathContext(context);
                        throw err;
                    } else {
                        // can occur only in the "insert into" case.
                        XPathException err = new XPathException("When inserting an attribute into a target node, " +
                                "the target node must be an element", "XUTY0022");
                        err.setLocator(this);
                        err.setXPathContext(context);
                        throw err;
                    }
                }
                NodeInfo copiedNode = (NodeInfo)item;
                int typeCode = (constructionMode == Validation.PRESERVE ?
                        copiedNode.getTypeAnnotation() : StandardNames.XS_UNTYPED_ATOMIC);
                // ID flags are copied from the source in PRESERVE mode. Otherwise only an xml:id
                // attribute is marked is-id.
                int properties = 0;
                if (constructionMode == Validation.PRESERVE) {
                    if (copiedNode.isId()) {
                        properties |= 0x800;    // is-id
                    }
                    if (copiedNode.isIdref()) {
                        properties |= 0x1000;   // is-idref
                    }
                } else {
                    if (copiedNode.getFingerprint() == StandardNames.XML_ID) {
                        properties |= 0x800;    // is-id
                    }
                }

                // The action targets the element that gains the attribute, which for before/after
                // is not the target node.
                try {
                    ((PendingUpdateListImpl)pul).add(new InsertAttributeAction(
                    parent, copiedNode.getNameCode(), typeCode,
                    copiedNode.getStringValue(), properties));
                } catch (XPathException e) {
                    e.maybeSetLocation(this);
                    e.maybeSetContext(context);
                    throw e;
                }
            } else {
                foundNonAttribute = true;
                content.add(item);
            }
        }

        // If the source is empty or holds only attributes, no InsertAction is added.
        if (!content.isEmpty()) {
            // copy the content nodes to create a free-standing document node. The content of this node is the
            // value of the nodes in the insert clause.
            XPathContext minorContext = context.newMinorContext();
            minorContext.setOrigin(this);
            // The copies are built with the receiving node's own builder because InsertAction will
            // splice them into that node's tree.
            Builder builder = ((MutableNodeInfo)parent).newBuilder();
            Controller controller = context.getController();
            builder.setLineNumbering(controller.getConfiguration().isLineNumbering());
            PipelineConfiguration pipe = controller.makePipelineConfiguration();
            pipe.setHostLanguage(getHostLanguage());
            builder.setPipelineConfiguration(pipe);
            Receiver receiver = builder;
            // Placed in front of the builder, so every copied event passes through it before the
            // tree is built.
            if (constructionMode == Validation.STRIP) {
                // use a SkipValidator (ignore annotation)
                SkipValidator sv = new SkipValidator();
                sv.setPipelineConfiguration(pipe);
                sv.setUnderlyingReceiver(receiver);
                receiver = sv;
            }
            TreeReceiver out = new TreeReceiver(receiver);
            out.setPipelineConfiguration(pipe);
            out.open();
            // All content items are copied under one document node. The children of that node, in
            // order, are what gets inserted.
            out.startDocument(0);
            Item contentItem;
            for (Iterator contentIterator = content.iterator(); contentIterator.hasNext();) {
                contentItem = (Item)contentIterator.next();
                out.append(contentItem, 0, NodeInfo.ALL_NAMESPACES);
            }
            out.endDocument();
            out.close();

            // extract the children of the document node, using iterateAxis() directly
            // on the newly built root

            DocumentInfo root = (DocumentInfo)builder.getCurrentRoot();

            AxisIterator top = root.iterateAxis(Axis.CHILD);
            // The children are gathered into a fixed array before the action is queued, so
            // InsertAction gets a stable node list.
            Value extent = Value.asValue(SequenceExtent.makeSequenceExtent(top));
            int len = extent.getLength();
            NodeInfo[] array = new NodeInfo[len];
            for (int i=0; i<len; i++) {
                array[i] = (NodeInfo)extent.itemAt(i);
            }

            ((PendingUpdateListImpl)pul).add(
                new InsertAction(array, (MutableNodeInfo)target, position));
        }

    }

}
