/*
 * Compiles and evaluates the updating rename expression. The compile-time methods rewrite the
 * target and name subexpressions in place; typeCheck also requires a single node and a single
 * atomic name that could be a string, untypedAtomic or QName. At run time evaluatePendingUpdates
 * checks the target node, resolves the new name to prefix, URI and local name, and allocates the
 * name in the name pool. It then checks the name against namespace bindings already in scope on
 * the affected element and adds a RenameAction to the pending update list.
 * PendingUpdateListImpl.add then checks the action against the other pending updates.
 */
package com.welromex.update;

import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.TypeChecker;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.StringValue;

/**
 * This class implements the updating "rename" expression.
 */

public class RenameExpression extends BasicUpdatingExpression {

    private Expression targetExpression;
    private Expression nameExpression;
    /**
     * Used only for a string name with a prefix.
     */
    private NamespaceResolver nsContext;
    /**
     * Used only for an unprefixed string name when the target is an element; attributes and
     * processing instructions get no namespace.
     */
    private String defaultNamespace;

    /**
     * Create a rename expression
     * @param target the node to be renamed
     * @param name the new name
     * @param nsContext the namespace resolver for mapping prefix to namespace URI
     * @param defaultNamespace the default namespace for a computed element
     */

    public RenameExpression(Expression target, Expression name, NamespaceResolver nsContext, String defaultNamespace) {
        this.targetExpression = target;
        this.nameExpression = name;
        this.nsContext = nsContext;
        this.defaultNamespace = defaultNamespace;
    }

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        targetExpression = visitor.simplify(targetExpression);
        nameExpression = visitor.simplify(nameExpression);
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType)
    throws XPathException {
        targetExpression = visitor.typeCheck(targetExpression, contextItemType);
        nameExpression = visitor.typeCheck(nameExpression, contextItemType);

        // The target must be exactly one node, failing statically with XUTY0012.
        RoleLocator role0 = new RoleLocator(10, "rename", 0);
        role0.setErrorCode("XUTY0012");
        targetExpression = TypeChecker.staticTypeCheck(
                targetExpression, SequenceType.SINGLE_NODE, false, role0, visitor);
        RoleLocator role1 = new RoleLocator(10, "rename", 1);
        role1.setErrorCode("XPTY0004");
        nameExpression = TypeChecker.staticTypeCheck(
                nameExpression, SequenceType.SINGLE_ATOMIC, false, role1, visitor);

        TypeHierarchy th = visitor.getConfiguration().getTypeHierarchy();
        ItemType supplied = nameExpression.getItemType(th);
        // The name is rejected statically only when its static type is disjoint from all three
        // types; an xs:integer name fails here, while a broader type such as xs:anyAtomicType
        // passes and is checked at run time instead.
        if (th.relationship(supplied, BuiltInAtomicType.STRING) == TypeHierarchy.DISJOINT &&
                th.relationship(supplied, BuiltInAtomicType.UNTYPED_ATOMIC) == TypeHierarchy.DISJOINT &&
                th.relationship(supplied, BuiltInAtomicType.QNAME) == TypeHierarchy.DISJOINT) {
            XPathException de = new XPathException("The new name must be a string, QName, or untypedAtomic");
            de.setErrorCode("XPTY0004");
            de.setIsTypeError(true);
            de.setLocator(this);
            throw de;
        }

        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
    throws XPathException {
        targetExpression = visitor.optimize(targetExpression, contextItemType);
        nameExpression = visitor.optimize(nameExpression, contextItemType);
        return this;
    }

    /**
     * Yields the target expression first, then the name expression.
     */
    public Iterator iterateSubExpressions() {
        return new PairIterator(targetExpression, nameExpression);
    }

    /**
     * If the offer takes the whole expression, its replacement is returned; otherwise the offer is
     * pushed into both subexpressions.
     */
    public Expression promote(PromotionOffer offer) throws XPathException {
        Expression exp = offer.accept(this);
        if (exp != null) {
            return exp;
        } else {
            targetExpression = doPromotion(targetExpression, offer);
            nameExpression = doPromotion(nameExpression, offer);
            return this;
        }
    }

     /**
      * The subexpressions are copied, while the namespace resolver and default namespace are
      * shared with the copy.
      */
     public Expression copy() {
         return new RenameExpression(
                 targetExpression.copy(), nameExpression.copy(), nsContext, defaultNamespace);
     }

    /**
     * Diagnostic print of expression structure
     */

    public void explain(ExpressionPresenter out) {
        out.startElement("rename");
        targetExpression.explain(out);
        nameExpression.explain(out);
        out.endElement();
    }

    /**
     * Evaluate the updating expression, adding a rename action to the pending update list
     * @param context the dynamic evaluation context
     * @param pul the pending update list
     * @throws net.sf.saxon.trans.XPathException
     */

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        // The static check in typeCheck guarantees a single node here.
        NodeInfo node = (NodeInfo)targetExpression.evaluateItem(context);
        if (!(node instanceof MutableNodeInfo)) {
            XPathException err = new XPathException("Node to be renamed is not an updateable node", "SXUP0081");
            err.setLocator(this);
            throw err;
        }
        int nodeKind = node.getNodeKind();
        if (nodeKind != Type.ELEMENT && nodeKind != Type.ATTRIBUTE && nodeKind != Type.PROCESSING_INSTRUCTION) {
            XPathException err = new XPathException(
                    "Node to be renamed is not an element, attribute, or processing-instruction", "XUTY0012");
            err.setLocator(this);
            throw err;
        }

        AtomicValue nameValue = (AtomicValue)nameExpression.evaluateItem(context);
        String prefix;
        String localName;
        String uri;

        // A string name is split as a lexical QName: "p:item" gives prefix "p" and local name
        // "item", with the URI for "p" taken from nsContext; "item" alone gives the default
        // namespace for an element and no namespace otherwise.
        if (nameValue instanceof StringValue) {
            CharSequence rawName = nameValue.getStringValueCS();
            try {
                String[] parts = context.getConfiguration().getNameChecker().getQNameParts(rawName);
                prefix = parts[0];
                localName = parts[1];
            } catch (QNameException err) {
                XPathException err1 = new XPathException("Invalid node name. " + err.getMessage(), this);
                err1.setErrorCode("XQDY0074");
                err1.setXPathContext(context);
                err1.setLocator(this);
                throw err1;
            }
            if (prefix.length() == 0) {
                uri = (nodeKind == Type.ELEMENT ? defaultNamespace : "");
            } else {
                uri = nsContext.getURIForPrefix(prefix, true);
                if (uri == null) {
                    XPathException err1 = new XPathException("Undeclared prefix in new node name: " + prefix, this);
                    err1.setErrorCode("XQDY0074");
                    err1.setXPathContext(context);
                    err1.setLocator(this);
                    throw err1;
                }
            }
        } else if (nameValue instanceof QNameValue){
            // A QName with a null namespace URI is normalized to the empty string for the checks
            // below.
            localName = ((QNameValue)nameValue).getLocalName();
            uri = ((QNameValue)nameValue).getNamespaceURI();
            if (uri == null) {
                uri = "";
            }
            prefix = ((QNameValue)nameValue).getPrefix();
        } else {
            XPathException err1 = new XPathException("Computed element name has incorrect type");
            err1.setErrorCode("XPTY0004");
            err1.setIsTypeError(true);
            err1.setXPathContext(context);
            err1.setLocator(this);
            throw err1;
        }

        // A name in no namespace keeps no prefix, whichever branch produced it.
        if (uri.length() == 0) {
            prefix = ""; // a name in no namespace has no prefix
        }
        // The prefix xmlns is reserved for namespace declarations, so it is replaced by x-xmlns.
        if (prefix.equals("xmlns")) {prefix = "x-xmlns"; }

        // A processing instruction name may carry neither a prefix nor a namespace URI.
        if (nodeKind == Type.PROCESSING_INSTRUCTION &&
                (prefix.length() > 0 || uri.length()>0)) {
            XPathException err1 = new XPathException("Processing instruction cannot be in a namespace");
            err1.setErrorCode("XUDY0025");
            err1.setIsTypeError(true);
            err1.setXPathContext(context);
            err1.setLocator(this);
            throw err1;
        }
        NamePool pool = context.getConfiguration().getNamePool();
        int nameCode = pool.allocate(prefix, uri, localName);
        // Also registers the prefix/URI pair, so that PendingUpdateListImpl.add can get its
        // namespace code from the name code.
        pool.allocateNamespaceCode(prefix, uri);
        // The affected element is chosen as in PendingUpdateListImpl.add: an attribute affects its
        // parent element, and a processing instruction affects none.
        NodeInfo targetNode = node;
        if (nodeKind == Type.ATTRIBUTE) {
            targetNode = node.getParent();
        } else if (nodeKind == Type.PROCESSING_INSTRUCTION) {
            targetNode = null;
        }

        // Compares the new name against bindings already in scope on the element (XUDY0023);
        // conflicts between two pending updates are detected later by the list (XUDY0024).
        // Unprefixed attribute names are skipped because they bind no prefix.
        if (targetNode != null && (nodeKind == Type.ELEMENT || prefix.length() != 0)) {
            // check for consistent namespace bindings

            NamespaceResolver nr = new InscopeNamespaceResolver(targetNode);
            String existingURI = nr.getURIForPrefix(prefix, true);
            if (existingURI != null && !existingURI.equals(uri) ) {
                XPathException err1 = new XPathException("New name conflicts with existing namespace binding");
                err1.setErrorCode("XUDY0023");
                err1.setIsTypeError(true);
                err1.setXPathContext(context);
                err1.setLocator(this);
                throw err1;
            }
        }

        // The list must be a PendingUpdateListImpl. An update conflict raised by add gets this
        // expression's location and context only where the error has none yet.
        try {
            ((PendingUpdateListImpl)pul).add(new RenameAction(node, nameCode));
        } catch (XPathException e) {
            e.maybeSetLocation(this);
            e.maybeSetContext(context);
            throw e;
        }
    }

}
