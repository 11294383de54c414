package com.welromex.deploy;

import net.sf.saxon.expr.EvaluableItem;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
* A value that encapsulates an expression that will evaluate to a single Item when called.
* The expression is evaluated at most once, on first use.
*/

public class ItemClosure extends Value {

    /**
     * The evaluator is set to null after the first evaluation, marking the value as computed. The
     * value itself may be null, meaning an empty sequence.
     */
    private EvaluableItem evaluator;
    private XPathContext savedContext;
    private int primitiveType;

    private Item value;

    /**
    * Create a closure for an expression defined in a compiled query
    * @param evaluator the evaluator that computes the item
    * @param context The context in which to evaluate the expression
    * @param primitiveType the fingerprint of the static type of the item
    */

    public ItemClosure(EvaluableItem evaluator, XPathContext context, int primitiveType) {
        this.evaluator = evaluator;
        savedContext = context;
        this.primitiveType = primitiveType;
    }

    /**
     * With no evaluator, eval does nothing and the closure behaves as empty unless a subclass
     * overrides the accessors.
     */
    protected ItemClosure() {};    // for subclasses

    /**
    * Evaluate the item if this has not already been done
    */

    private void eval() throws XPathException {
        if (evaluator != null) {
            value = evaluator.evaluateItem(savedContext);
            evaluator = null;
        }
    }


    /**
    * Get the static item type of the item (which is known without evaluating it)
    */

    public ItemType getItemType(TypeHierarchy th) {
        switch (primitiveType) {

            case Type.ITEM:
                return AnyItemType.getInstance();

            case StandardNames.XS_ANY_ATOMIC_TYPE:
                return BuiltInAtomicType.ANY_ATOMIC;

            case Type.NODE:
                return AnyNodeTest.getInstance();

            case Type.ELEMENT:
                return NodeKindTest.ELEMENT;
            case Type.ATTRIBUTE:
                return NodeKindTest.ATTRIBUTE;
            case Type.TEXT:
                return NodeKindTest.TEXT;
            case Type.DOCUMENT:
                return NodeKindTest.DOCUMENT;
            case Type.COMMENT:
                return NodeKindTest.COMMENT;
            case Type.PROCESSING_INSTRUCTION:
                return NodeKindTest.PROCESSING_INSTRUCTION;
            case Type.NAMESPACE:
                return NodeKindTest.NAMESPACE;

            // Any other code is treated as a built-in atomic type; a non-atomic code fails the
            // cast.
            default:
                return (AtomicType)BuiltInType.getSchemaType(primitiveType);
        }
    }

    /**
     * Get the static cardinality of the item (which is known without evaluating it)
     */

    public int getCardinality() {
        // This is zero-or-one because the evaluator may yield no item.
        return StaticProperty.ALLOWS_ZERO_OR_ONE;
    }

    /**
    * Evaluate the Item.
    */

    public Item asItem() throws XPathException {
        eval();
        return value;
    }

    /**
    * Get the n'th item in the sequence (starting with 0)
    */

    public Item itemAt(int n) throws XPathException {
        // Only index 0 can hold an item. Any other index returns null without evaluating.
        if (n==0) {
            eval();
            return value;
        }
        return null;
    }

    /**
    * Return an enumeration of the items in a sequence
    */

    public SequenceIterator iterate() throws XPathException {
        eval();
        return SingletonIterator.makeIterator(value);
    }

    /**
    * Evaluate the item and return it as a value
    */

    public Value reduce() throws XPathException {
        eval();
        return Value.asValue(value);
    }

    public int getLength() throws XPathException {
        eval();
        // The length is always 0 or 1 and forces evaluation.
        return (value==null ? 0 : 1);
    }

    /**
     * Return a comparison key, taken from the evaluated value.
     */

    public Comparable getSchemaComparable() {
        // The checked evaluation error cannot be thrown from here, so it is rethrown as an
        // AssertionError.
        try {
            return reduce().getSchemaComparable();
        } catch (XPathException e) {
            throw new AssertionError("Internal error: Can't compare compiled item closure");
        }
    }

}
