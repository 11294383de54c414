/*
 * Wraps a SequenceIterator as a Value whose items are read only when a method that needs them is
 * first called. iterate, itemAt, getLength, reduce and getSchemaComparable all go through eval,
 * which builds one SequenceExtent and caches it. The item type and cardinality given to the
 * constructor answer static type questions without touching the iterator.
 */
package com.welromex.deploy;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A lazily read sequence value for a let variable of a compiled query. The supplied iterator is
 * read to the end on first use, and its items are kept for later uses.
 */
public class CompiledClosure extends Value {

    private SequenceIterator iterator;
    private int primitiveType;
    private int cardinality;
    private Value value;

    /**
     * @param iter the iterator that delivers the items
     * @param primitiveType the fingerprint (or node kind) of the static item type
     * @param cardinality the static cardinality
     */
    public CompiledClosure(SequenceIterator iter, int primitiveType, int cardinality) {
        iterator = iter;
        this.primitiveType = primitiveType;
        this.cardinality = cardinality;
    }

    /**
     * On the first call the iterator is read into value and the reference to it is dropped, so the
     * iterator is read exactly once. Every later call returns the same SequenceExtent.
     */
    private Value eval() throws XPathException {
        if (value == null) {
            value = new SequenceExtent(iterator);
            iterator = null;
        }
        return value;
    }

    public SequenceIterator iterate() throws XPathException {
        return eval().iterate();
    }

    public Item itemAt(int n) throws XPathException {
        return eval().itemAt(n);
    }

    public int getLength() throws XPathException {
        return eval().getLength();
    }

    public Value reduce() throws XPathException {
        return eval();
    }

    /**
     * Get the static item type, known without reading the items
     */
    public ItemType getItemType(TypeHierarchy th) {
        return new ItemClosure(null, null, primitiveType).getItemType(th);
    }

    public int getCardinality() {
        return cardinality;
    }

    public Comparable getSchemaComparable() {
        try {
            return eval().getSchemaComparable();
        } catch (XPathException e) {
            // getSchemaComparable declares no checked exception, so a failure while reading the
            // items is rethrown as an AssertionError.
            throw new AssertionError("Internal error: Can't compare compiled closure");
        }
    }

}
