/* Part of the engine stand-in: atomizes a sequence (nodes are replaced by their typed values). */
package net.sf.saxon.expr;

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
public final class Atomizer extends SingleOperandExpression {

    private Configuration config;

    public Atomizer(Expression sequence, Configuration config) {
        super(sequence);
        this.config = config;
    }

    /**
     * This stub always reports xs:anyAtomicType, whatever the operand is; Saxon's Atomizer works
     * out a narrower atomic type from the operand's item type.
     */
    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.ANY_ATOMIC;
    }

    protected int computeCardinality() {
        return StaticProperty.ALLOWS_ZERO_OR_MORE;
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
