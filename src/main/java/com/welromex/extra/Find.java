/*
 * Implements saxon:find over an indexed sequence wrapped in an object value. With one argument it
 * returns every item of the sequence. With two, it looks up items by the supplied keys, using the
 * collator stored with the index.
 */
package com.welromex.extra;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.ObjectValue;

public class Find extends SystemFunction {

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        Item arg0 = argument[0].evaluateItem(context);
        if (arg0 instanceof ObjectValue && ((ObjectValue)arg0).getObject() instanceof IndexedSequence) {
            IndexedSequence seq = (IndexedSequence)((ObjectValue)arg0).getObject();
            if (getNumberOfArguments() == 1) {
                return seq.getSequence().iterate();
            } else {
                SequenceIterator keys = argument[1].iterate(context);
                // Keys and indexed values may be of any atomic type, so a generic comparer is
                // built around the index's collator.
                AtomicComparer comparer = GenericAtomicComparer.makeAtomicComparer(
                        BuiltInAtomicType.ANY_ATOMIC, BuiltInAtomicType.ANY_ATOMIC,
                        seq.getStringCollator(), context);
                return seq.getSequence().findItems(seq.getExpression(), keys, false, comparer, context);
            }
        } else {
            // Any other first argument, including an empty one, is a dynamic error.
            XPathException err = new XPathException("The first argument to saxon:find must be " +
                "an indexed sequence, as returned by saxon:index");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }

}
