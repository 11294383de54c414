/* Part of the engine stand-in: the base class of all expressions, with its evaluation protocol. */
package net.sf.saxon.expr;

import java.util.Collections;
import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.evpull.EventIterator;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * An expression. A subclass implements iterate() or evaluateItem() (each defaults to the other),
 * and overrides the static methods that apply to it.
 */
public abstract class Expression implements SourceLocator, EvaluableItem {

    public static final int EVALUATE_METHOD = 1;
    public static final int ITERATE_METHOD = 2;
    public static final int PROCESS_METHOD = 4;

    protected int locationId = -1;
    private Container container;
    private int cardinality = -1;
    private int dependencies = -1;
    private int specialProperties = -1;

    /** Which of evaluateItem, iterate or process is the natural way to evaluate this */
    public int getImplementationMethod() {
        return Cardinality.allowsMany(getCardinality()) ? ITERATE_METHOD : EVALUATE_METHOD;
    }

    // static processing: the stand-in does not rewrite expressions

    public Expression simplify(ExpressionVisitor visitor) throws XPathException {
        return this;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        return this;
    }

    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        return this;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        return this;
    }

    /** Offer promotion to a subexpression, returning its replacement */
    public final Expression doPromotion(Expression subexpression, PromotionOffer offer) throws XPathException {
        if (subexpression == null) {
            return null;
        }
        Expression e = subexpression.promote(offer);
        if (e != subexpression) {
            adoptChildExpression(e);
        }
        return e;
    }

    /** Copy the expression tree (deep copy) */
    public Expression copy() {
        // This stub throws for any subclass that does not override copy(), whereas in Saxon every
        // expression class supplies its own deep copy.
        throw new UnsupportedOperationException("The engine stand-in does not copy " + getClass().getName());
    }

    // static properties

    public ItemType getItemType(TypeHierarchy th) {
        return AnyItemType.getInstance();
    }

    public int getCardinality() {
        if (cardinality == -1) {
            cardinality = computeCardinality();
        }
        return cardinality;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public int getDependencies() {
        if (dependencies == -1) {
            dependencies = computeDependencies();
        }
        return dependencies;
    }

    /** By default, the union of the dependencies of the subexpressions */
    public int computeDependencies() {
        int d = 0;
        for (Iterator it = iterateSubExpressions(); it.hasNext();) {
            Expression child = (Expression)it.next();
            if (child != null) {
                d |= child.getDependencies();
            }
        }
        return d;
    }

    public int getSpecialProperties() {
        if (specialProperties == -1) {
            specialProperties = computeSpecialProperties();
        }
        return specialProperties;
    }

    public int computeSpecialProperties() {
        return 0;
    }

    /** Forget the computed static properties, after the tree has changed */
    public void resetLocalStaticProperties() {
        cardinality = -1;
        dependencies = -1;
        specialProperties = -1;
    }

    /** Iterate over the direct subexpressions */
    public Iterator iterateSubExpressions() {
        return Collections.EMPTY_LIST.iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        return false;
    }

    /** Ask whether a child is evaluated repeatedly, once per item of another operand */
    public boolean hasLoopingSubexpression(Expression child) {
        return false;
    }

    /** Make a child share the container and location of this expression */
    public void adoptChildExpression(Expression child) {
        if (child == null) {
            return;
        }
        if (child.container == null) {
            child.container = container;
        }
        if (child.locationId == -1) {
            child.locationId = locationId;
        }
        resetLocalStaticProperties();
    }

    /** True for an updating expression, or one with an updating subexpression (let, sequence ...) */
    public boolean isUpdatingExpression() {
        for (Iterator it = iterateSubExpressions(); it.hasNext();) {
            Expression child = (Expression)it.next();
            if (child != null && child.isUpdatingExpression()) {
                return true;
            }
        }
        return false;
    }

    public void checkForUpdatingSubexpressions() throws XPathException {
        for (Iterator it = iterateSubExpressions(); it.hasNext();) {
            Expression child = (Expression)it.next();
            if (child != null) {
                child.checkForUpdatingSubexpressions();
            }
        }
    }

    // evaluation

    public Item evaluateItem(XPathContext context) throws XPathException {
        return iterate(context).next();
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return SingletonIterator.makeIterator(evaluateItem(context));
    }

    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        return ExpressionTool.effectiveBooleanValue(iterate(context));
    }

    /** Evaluate as a string: the string value of the single item, or "" */
    public CharSequence evaluateAsString(XPathContext context) throws XPathException {
        Item item = evaluateItem(context);
        return item == null ? "" : item.getStringValueCS();
    }

    /** Evaluate, writing the items to the context's receiver */
    public void process(XPathContext context) throws XPathException {
        SequenceIterator iter = iterate(context);
        while (true) {
            Item item = iter.next();
            if (item == null) {
                break;
            }
            context.getReceiver().append(item, locationId, NodeInfo.ALL_NAMESPACES);
        }
    }

    public EventIterator iterateEvents(XPathContext context) throws XPathException {
        // This stub always throws. Saxon's base class instead derives an event stream from the
        // ordinary evaluation of the expression.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate expressions as event streams");
    }

    /**
     * Add the updates of this expression to the pending update list. A non-updating expression
     * makes none; it may deliver only the empty sequence.
     */
    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        if (iterate(context).next() != null) {
            XPathException err = new XPathException("Expression is not an updating expression", "XUST0001");
            err.setLocator(this);
            throw err;
        }
    }

    /** Write the expression tree for diagnostics */
    public void explain(ExpressionPresenter out) {
        String name = getClass().getName();
        out.startElement(name.substring(name.lastIndexOf('.') + 1));
        for (Iterator it = iterateSubExpressions(); it.hasNext();) {
            Expression child = (Expression)it.next();
            if (child != null) {
                child.explain(out);
            }
        }
        out.endElement();
    }

    // location and container

    public int getLocationId() {
        return locationId;
    }

    public void setLocationId(int id) {
        locationId = id;
    }

    /** Get the container; an expression not yet placed in one belongs to a query */
    public Container getContainer() {
        return container == null ? QUERY_CONTAINER : container;
    }

    private static final Container QUERY_CONTAINER = new Container() {
        public Executable getExecutable() {
            return null;
        }
        public int getHostLanguage() {
            return Configuration.XQUERY;
        }
    };

    public void setContainer(Container container) {
        this.container = container;
    }

    public Executable getExecutable() {
        return container == null ? null : container.getExecutable();
    }

    public int getHostLanguage() {
        return container == null ? Configuration.XQUERY : container.getHostLanguage();
    }

    public String getSystemId() {
        // This stub always gives null; Saxon looks up the system id for the location id in the
        // executable's location map.
        return null;
    }

    public String getPublicId() {
        return null;
    }

    /** The stand-in keeps no map from location ids to lines, so the line is unknown (-1) */
    public int getLineNumber() {
        return -1;
    }

    public int getColumnNumber() {
        return -1;
    }
}
