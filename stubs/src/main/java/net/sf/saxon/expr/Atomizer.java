/* Part of the engine stand-in: atomizes a sequence (nodes are replaced by their typed values). */
package net.sf.saxon.expr;

import java.util.Iterator;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Returns the atomized value of its operand.
 */
public final class Atomizer extends Expression {

    private Expression operand;
    private Configuration config;

    public Atomizer(Expression sequence, Configuration config) {
        this.operand = sequence;
        this.config = config;
        adoptChildExpression(sequence);
    }

    public Expression getBaseExpression() {
        return operand;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
    }

    public Iterator iterateSubExpressions() {
        return new MonoIterator(operand);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        if (operand == original) {
            operand = replacement;
            return true;
        }
        return false;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return new MappingIterator(operand.iterate(context), new MappingFunction() {
            public SequenceIterator map(Item item) throws XPathException {
                if (item instanceof NodeInfo) {
                    return ((NodeInfo)item).getTypedValue();
                }
                return SingletonIterator.makeIterator(item);
            }
        });
    }

    public Expression copy() {
        return new Atomizer(operand.copy(), config);
    }
}
