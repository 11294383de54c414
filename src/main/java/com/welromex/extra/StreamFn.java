package com.welromex.extra;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The vendor stream() function: its value is the value of its argument, a path into a document,
 * read in streamed mode where the path allows it. Streamed evaluation (through WatchManager) is
 * not done yet, so the argument is evaluated in the ordinary way, which gives the same result.
 */
public class StreamFn extends SystemFunction {

    public StreamFn() {
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return argument[0].iterate(context);
    }

}
