/* Part of the engine stand-in: a processing-instruction node of the linked tree. */
package net.sf.saxon.tree;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A processing instruction node; its name code holds the target (no namespace).
 */
public class ProcInstImpl extends ContentNodeImpl {

    private int nameCode;

    public ProcInstImpl(int nameCode, String content) {
        super(content);
        this.nameCode = nameCode;
    }

    public int getNodeKind() {
        return Type.PROCESSING_INSTRUCTION;
    }

    public int getNameCode() {
        return nameCode;
    }

    public void rename(int newNameCode) {
        nameCode = newNameCode;
    }

    public void copy(Receiver out, int whichNamespaces, boolean copyAnnotations, int locationId)
            throws XPathException {
        out.processingInstruction(getLocalPart(), content, locationId, 0);
    }
}
