/*
 * The fields are set only by the constructor and are handed back unchanged by the getters.
 * IndexedValue caches indexes by the identity of the use expression, so passing the same returned
 * expression again reuses the index already built.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.sort.StringCollator;

/**
 * The object that the vendor index() function wraps in an ObjectValue and find() takes apart: an indexed
 * value, the atomized use expression that gives each item's keys, and the collation.
 */
public class IndexedSequence {

    private IndexedValue sequence;
    private Expression expression;
    private StringCollator collator;

    public IndexedSequence(IndexedValue sequence, Expression atomizedUse, StringCollator collator) {
        this.sequence = sequence;
        this.expression = atomizedUse;
        this.collator = collator;
    }

    public IndexedValue getSequence() {
        return sequence;
    }

    public StringCollator getStringCollator() {
        return collator;
    }

    public Expression getExpression() {
        return expression;
    }
}
