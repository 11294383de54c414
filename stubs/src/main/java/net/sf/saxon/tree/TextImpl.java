/* Part of the engine stand-in: a text node of the linked tree. */
package net.sf.saxon.tree;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A text node.
 */
public class TextImpl extends ContentNodeImpl {

    public TextImpl(String content) {
        super(content);
    }

    public int getNodeKind() {
        return Type.TEXT;
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        out.characters(content, locationId, 0);
    }
}
