package com.welromex.extra;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.Value;

/**
 * The schema-aware optimizer: general comparisons look values up in indexes or use hash joins
 * (GeneralComparisonSA), and indexed variables hold their value as an IndexedValue.
 */
public class OptimizerSA extends Optimizer {

    public OptimizerSA(SchemaAwareConfiguration config) {
        super(config);
    }

    public GeneralComparison makeGeneralComparison(Expression p0, int op, Expression p1) {
        return new GeneralComparisonSA(p0, op, p1);
    }

    public Value makeIndexedValue(SequenceIterator iter) throws XPathException {
        return new IndexedValue(iter);
    }

}
