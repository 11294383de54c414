/* Part of the engine stand-in: the optimizer, whose factory methods a schema-aware optimizer overrides. */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * The optimizer. The stand-in does not rewrite expression trees; it keeps the factory methods
 * through which a subclass supplies its own kinds of expression and value.
 */
public class Optimizer {

    protected Configuration config;

    public Optimizer(Configuration config) {
        this.config = config;
    }

    public Configuration getConfiguration() {
        return config;
    }

    /** Make a general comparison expression */
    public GeneralComparison makeGeneralComparison(Expression p0, int op, Expression p1) {
        return new GeneralComparison(p0, op, p1);
    }

    /** Make the value of a variable that is to be searched by an index */
    public Value makeIndexedValue(SequenceIterator iter) throws XPathException {
        return new SequenceExtent(iter);
    }

    /**
     * Try to replace a filter on a variable by an indexed filter; returns the expression
     * unchanged if that is not possible.
     */
    public Expression tryIndexedFilter(Expression filter, ExpressionVisitor visitor, boolean indexFirstOperand) {
        return filter;
    }

    /** Try to replace a conditional expression by a switch; returns it unchanged if not possible */
    public Expression trySwitch(Expression choose, StaticContext env) {
        return choose;
    }
}
