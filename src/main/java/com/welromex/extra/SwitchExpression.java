/*
 * Evaluates one of several expressions, chosen by the value of a subject expression, with a
 * default when no case matches. The subject is evaluated to a single atomic value, turned into a
 * comparison key under the given collation, and looked up in the map from case keys to action
 * expressions. evaluateItem, iterate and process all choose the branch this way and differ only in
 * how they run it. The static cardinality and item type combine the default with every case, and
 * the tree-walking methods treat the subject, the default and each case as subexpressions.
 */
package com.welromex.extra;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.expr.PromotionOffer;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
 * An expression of the form
 * switch (expression)
 * case value1 : expression,
 * case value2 : expression,
 * ...
 * default : expression
 */
public class SwitchExpression extends Expression {

    private Expression subject;
    /**
     * Lookup is a plain HashMap get, so a case key must be equal, by equals and hashCode, to what
     * getXPathComparable returns for the subject values meant to select it.
     */
    private Map map;
    private Expression defaultAction;
    /**
     * Passed to getXPathComparable, so string subjects turn into keys that compare under this
     * collation.
     */
    private StringCollator collation;

    public SwitchExpression(Expression subject, Map map, Expression defaultAction, StringCollator collation) {
        this.subject = subject;
        this.map = map;
        this.defaultAction = defaultAction;
        this.collation = collation;
    }

    protected int computeCardinality() {
        // Starts from the default and unions in each case; for example, a default of exactly one
        // and a case of zero-or-one give zero-or-one. Once the result allows zero or more, further
        // cases cannot widen it, so the loop returns early.
        int card = defaultAction.getCardinality();
        for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
            Expression action = (Expression)iterator.next();
            card = Cardinality.union(card, action.getCardinality());
            // stop once the cardinality allows zero or more items
            if (card == StaticProperty.ALLOWS_ZERO_OR_MORE) {
                return card;
            }
        }
        return card;
    }

    public Expression copy() {
        // Keys are shared between the two expressions and only the action expressions are copied,
        // so the copy can be rewritten without touching this one.
        HashMap copyMap = new HashMap(map.size());
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Expression action = (Expression)map.get(key);
            copyMap.put(key, action.copy());
        }
        return new SwitchExpression(subject.copy(), copyMap, defaultAction.copy(), collation);
    }

    public void explain(ExpressionPresenter out) {

        out.startElement("switch");
        out.startSubsidiaryElement("value");
        subject.explain(out);
        out.endSubsidiaryElement();
        // One case element is written per entry, in the map's iteration order.
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Expression action = (Expression)map.get(key);
            out.startSubsidiaryElement("case");
            out.emitAttribute("value", key.toString());
            action.explain(out);
            out.endSubsidiaryElement();
        }
        out.startSubsidiaryElement("default");
        defaultAction.explain(out);
        out.endSubsidiaryElement();
        out.endElement();
    }

    public ItemType getItemType(TypeHierarchy th) {
        // Widens from the default's type to the common supertype with each case, so the result
        // covers every branch.
        ItemType type = defaultAction.getItemType(th);
        for (Iterator iterator = map.values().iterator(); iterator.hasNext();) {
            Expression action = (Expression)iterator.next();
            type = Type.getCommonSuperType(type, action.getItemType(th), th);
        }
        return type;
    }

    public Expression promote(PromotionOffer offer) throws XPathException {
        // The subject is always offered for promotion, but the actions only for the three action
        // codes listed; for any other offer they are left as they are.
        subject = subject.promote(offer);

        if (offer.action == 13 ||
                offer.action == 12 ||
                offer.action == 14) {
            for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
                Object key = iterator.next();
                Expression action = (Expression)map.get(key);
                Expression promotedAction = action.promote(offer);
                // Writes back only the actions that promotion changed; replacing the value of an
                // existing key leaves the key set unchanged during iteration.
                if (promotedAction != action) {
                    map.put(key, promotedAction);
                }
            }
            defaultAction = defaultAction.promote(offer);
        }
        return this;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue)subject.evaluateItem(context);
        // The subject's value is turned into the same kind of comparable key that the map is keyed
        // by.
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = (Expression)map.get(key);
        // No matching case, so the default runs.
        if (action == null) {
            return defaultAction.evaluateItem(context);
        } else {
            return action.evaluateItem(context);
        }
    }

    public Iterator iterateSubExpressions() {
        // Yields the subject, then the default, then each case action.
        Iterator[] array = new Iterator[]{
                new MonoIterator(subject),
                new MonoIterator(defaultAction),
                map.values().iterator()
        };
        return new MultiIterator(array);
    }

    /**
     * Replaces every reference identical to original, whether it is the subject, the default or
     * any number of cases, and reports whether at least one was found.
     */
    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (subject == original) {
            subject = replacement;
            found = true;
        }
        if (defaultAction == original) {
            defaultAction = replacement;
            found = true;
        }
        for (Iterator iterator = map.keySet().iterator(); iterator.hasNext();) {
            Object key = iterator.next();
            Expression action = (Expression)map.get(key);
            if (action == original) {
                map.put(key, replacement);
                found = true;
            }
        }
        return found;
    }

    /**
     * Chooses the branch as evaluateItem does, but returns that branch's iterator so multi-item
     * results are kept.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue)subject.evaluateItem(context);
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = (Expression)map.get(key);
        if (action == null) {
            return defaultAction.iterate(context);
        } else {
            return action.iterate(context);
        }
    }

    /**
     * Chooses the branch the same way and lets it write its output directly to the current
     * destination.
     */
    public void process(XPathContext context) throws XPathException {
        AtomicValue subjectValue = (AtomicValue)subject.evaluateItem(context);
        Object key = subjectValue.getXPathComparable(false, collation, context);
        Expression action = (Expression)map.get(key);
        if (action == null) {
            defaultAction.process(context);
        } else {
            action.process(context);
        }
    }
}
