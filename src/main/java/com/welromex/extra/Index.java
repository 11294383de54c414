/*
 * Builds an indexed wrapper around a sequence. Argument 0 is the sequence, argument 1 must be a
 * prepared expression, and an optional argument 2 gives a collation. The use expression is
 * atomized and packaged with the sequence and collator in an IndexedSequence, which is returned
 * wrapped in an ObjectValue.
 */
package com.welromex.extra;

import net.sf.saxon.Configuration;
import net.sf.saxon.Platform;
import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.CollatingFunction;
import net.sf.saxon.functions.Evaluate;
import net.sf.saxon.om.Item;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.ObjectValue;

public class Index extends CollatingFunction {

    /**
     * Evaluate the expression
     */

    public Item evaluateItem(XPathContext context) throws XPathException {
        // A collation supplied by the caller is rejected unless the platform can produce collation
        // keys for it. With no collation supplied, Unicode codepoint collation is used.
        StringCollator comp = getCollator(2, context);
        if (comp != null) {
            Platform platform = Configuration.getPlatform();
            if (!platform.canReturnCollationKeys(comp)) {
                throw new XPathException("Collation used for saxon:index() must support generation of collation keys");
            }
        }
        if (comp == null) {
            comp = CodepointCollator.getInstance();
        }
        AtomicValue arg1 = (AtomicValue)argument[1].evaluateItem(context);
        // Any other value for the second argument, such as a plain string, raises a dynamic error
        // located at this call.
        if (arg1 instanceof ObjectValue && ((ObjectValue) arg1).getObject() instanceof Evaluate.PreparedExpression) {
            Expression use = ((Evaluate.PreparedExpression) ((ObjectValue) arg1).getObject()).expression;
            Expression atomizedUse = new Atomizer(use, context.getConfiguration());
            IndexedValue val = new IndexedValue(argument[0].iterate(context));
            IndexedSequence xseq = new IndexedSequence(val, atomizedUse, comp);
            return new ObjectValue(xseq);
        } else {
            XPathException err = new XPathException("Second argument of saxon:index must be an expression, as returned by saxon:expression");
            err.setXPathContext(context);
            err.setLocator(this);
            throw err;
        }
    }
}
