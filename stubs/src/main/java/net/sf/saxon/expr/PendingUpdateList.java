/* Part of the engine stand-in: the list of pending updates made by XQuery Update expressions. */
package net.sf.saxon.expr;

import java.util.Collection;

import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Pending update list: the configuration supplies the implementation.
 */
public interface PendingUpdateList {

    /** Apply the pending updates, then revalidate the changed trees in the given validation mode */
    void apply(XPathContext context, int validationMode) throws XPathException;

    /** Get the root nodes of the trees changed by apply() */
    Collection getAffectedTrees();

    /** Add a put() action: the document is to be written to the URI */
    void addPutAction(NodeInfo node, String uri) throws XPathException;
}
