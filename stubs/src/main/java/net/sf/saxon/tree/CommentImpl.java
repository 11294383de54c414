/* Part of the engine stand-in: a comment node of the linked tree. */
package net.sf.saxon.tree;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A comment node.
 */
public class CommentImpl extends ContentNodeImpl {

    public CommentImpl(String content) {
        super(content);
    }

    public int getNodeKind() {
        return Type.COMMENT;
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        out.comment(content, locationId, 0);
    }
}
