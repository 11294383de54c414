/* Part of the engine stand-in: told of each element node while a tree is copied. */
package net.sf.saxon.event;

import net.sf.saxon.om.NodeInfo;

/**
 * A Receiver that wants to know which element node each startElement event was copied from.
 */
public interface CopyInformee {

    /**
     * Called just before the startElement event of the element being copied.
     */
    void notifyElementNode(NodeInfo element);
}
