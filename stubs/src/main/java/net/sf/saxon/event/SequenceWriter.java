/* Part of the engine stand-in: a SequenceReceiver that turns what it receives into items. */
package net.sf.saxon.event;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.AttributeImpl;
import net.sf.saxon.tree.LinkedTreeBuilder;
import net.sf.saxon.value.StringValue;

/**
 * Items appended are passed to write(); events for a top-level node are first built into a
 * tree, whose node is then written (a top-level attribute becomes a parentless attribute node).
 */
public abstract class SequenceWriter extends SequenceReceiver {

    private LinkedTreeBuilder builder;
    private int level = 0;

    /**
     * Write one item of the sequence.
     */
    public abstract void write(Item item) throws XPathException;

    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (builder != null) {
            TreeReceiver.copyItem(item, builder, locationId, copyNamespaces);
        } else if (item != null) {
            write(item);
        }
    }

    private void begin() throws XPathException {
        if (builder == null) {
            builder = new LinkedTreeBuilder();
            builder.setPipelineConfiguration(pipelineConfiguration);
            builder.open();
            builder.startDocument(0);
        }
    }

    private void end() throws XPathException {
        if (level == 0 && builder != null) {
            builder.endDocument();
            builder.close();
            NodeInfo root = builder.getCurrentRoot();
            builder = null;
            NodeInfo node = (NodeInfo)root.iterateAxis(Axis.CHILD).next();
            if (node != null) {
                write(node);
            }
        }
    }

    public void startDocument(int properties) throws XPathException {
        level++;
        begin();
    }

    public void endDocument() throws XPathException {
        level--;
        if (level == 0 && builder != null) {
            builder.endDocument();
            builder.close();
            NodeInfo root = builder.getCurrentRoot();
            builder = null;
            write(root);
        }
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        begin();
        level++;
        builder.startElement(nameCode, typeCode, locationId, properties);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        builder.namespace(namespaceCode, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        if (builder == null) {
            write(new AttributeImpl(nameCode, typeCode, value.toString()));
        } else {
            builder.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    public void startContent() throws XPathException {
        builder.startContent();
    }

    public void endElement() throws XPathException {
        builder.endElement();
        level--;
        end();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (builder == null) {
            // At the top level, text is written as a string value here, whereas Saxon's
            // SequenceWriter writes a parentless text node.
            write(new StringValue(chars));
        } else {
            builder.characters(chars, locationId, properties);
        }
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        // A top-level comment or processing instruction is built under a new document node, so the
        // node written has a parent, unlike the parentless node Saxon writes.
        begin();
        builder.processingInstruction(target, data, locationId, properties);
        end();
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        begin();
        builder.comment(chars, locationId, properties);
        end();
    }

    public void close() throws XPathException {
    }
}
