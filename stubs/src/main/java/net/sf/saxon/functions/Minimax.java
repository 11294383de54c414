/* Part of the engine stand-in: the functions min() and max() (only minimax(), which compiled queries call, is evaluated). */
package net.sf.saxon.functions;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.UntypedAtomicValue;

/**
 * The functions min() and max(); the opcode of the table entry says which.
 */
public class Minimax extends CollatingFunction {

    private boolean ignoreNaN = false;

    public boolean isIgnoreNaN() {
        return ignoreNaN;
    }

    public Item evaluateItem(XPathContext context) {
        throw new UnsupportedOperationException("The engine stand-in does not evaluate min() or max()");
    }

    /** Get the least (opcode 1) or greatest (opcode 2) value of a sequence */
    public static AtomicValue minimax(SequenceIterator iter, int operation, AtomicComparer comparer,
                                      boolean ignoreNaN, XPathContext context) throws XPathException {
        AtomicValue result = null;
        for (AtomicValue v = (AtomicValue)iter.next(); v != null; v = (AtomicValue)iter.next()) {
            if (v instanceof UntypedAtomicValue) {
                v = v.convert(BuiltInAtomicType.DOUBLE, true, context).asAtomic();
            }
            if (v instanceof NumericValue && Double.isNaN(((NumericValue)v).getDoubleValue())) {
                // NaN is the result unless NaN values are to be ignored
                if (!ignoreNaN) {
                    return v;
                }
            } else if (result == null || comparer.compareAtomicValues(v, result) * (operation == 1 ? -1 : 1) > 0) {
                // No promotion to a common numeric type is done, so min((1, 2.5e0)) keeps the
                // integer 1, whereas Saxon returns it as the double 1.0e0.
                result = v;
            }
        }
        return result;
    }
}
