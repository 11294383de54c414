/*
 * Evaluates a general comparison between a variable and another operand as an index lookup. The
 * variable's value is taken as an IndexedValue: if the variable already holds one it is reused,
 * otherwise one is built from the variable's items. The other operand's items are used as the
 * lookup keys, and the result is true when findItems returns any item. typeCheck returns the
 * expression unchanged, and the result is always a single boolean.
 */
package com.welromex.extra;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.Value;

/**
 * A general comparison "$indexedVar = other", evaluated by looking up the values of the other
 * operand in an index of the atomized items of the variable.
 */
public class IndexedLookupExpression extends Expression {

    private VariableReference indexedVar;
    private Expression other;
    private Configuration config;
    private AtomicComparer comparer;
    private Expression use;

    public IndexedLookupExpression(VariableReference indexedVar, Expression other, Configuration config,
                                   AtomicComparer comparer) {
        this.indexedVar = indexedVar;
        this.other = other;
        this.config = config;
        this.comparer = comparer;
        // Atomizing the context item keys each indexed item by its own atomized values.
        // IndexedValue caches its indexes by the identity of the use expression, so this one
        // instance must be passed on every call for a built index to be reused.
        use = new Atomizer(new ContextItemExpression(), config);
        adoptChildExpression(indexedVar);
        adoptChildExpression(other);
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) {
        return this;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.BOOLEAN;
    }

    public int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(indexedVar, other);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (indexedVar == original) {
            indexedVar = (VariableReference)replacement;
            found = true;
        }
        if (other == original) {
            other = replacement;
            found = true;
        }
        return found;
    }

    public Expression copy() {
        return new IndexedLookupExpression((VariableReference)indexedVar.copy(), other.copy(), config, comparer);
    }

    /**
     * True if some value of the other operand equals some atomized item of the variable
     */
    public boolean effectiveBooleanValue(XPathContext context) throws XPathException {
        ValueRepresentation base = indexedVar.evaluateVariable(context);
        // Only a variable that already holds an IndexedValue keeps its index between evaluations.
        // Any other value is wrapped and indexed afresh each time this runs.
        IndexedValue iv = (base instanceof IndexedValue ? (IndexedValue)base
                : new IndexedValue(Value.asValue(base).iterate()));
        // Passing true makes an untyped value be cast to the type of the value it is compared
        // with. Only whether a first matching item exists decides the result.
        return iv.findItems(use, other.iterate(context), true, comparer.provideContext(context), context).next() != null;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        return BooleanValue.get(effectiveBooleanValue(context));
    }

    public void explain(ExpressionPresenter out) {
        out.startElement("indexedLookup");
        indexedVar.explain(out);
        other.explain(out);
        out.endElement();
    }

}
