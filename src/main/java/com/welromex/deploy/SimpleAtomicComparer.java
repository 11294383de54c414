package com.welromex.deploy;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;

/**
 * A compiled single-comparison operator (=, <, ...), used by the generated general comparisons.
 */
public interface SimpleAtomicComparer {

    /**
     * Compare two atomic values (already converted to comparable types)
     * @return true if the comparison holds
     */
    public boolean compare(AtomicValue v1, AtomicValue v2) throws XPathException;

}
