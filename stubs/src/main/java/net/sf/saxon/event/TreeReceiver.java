/* Part of the engine stand-in: turns appended items into tree events for a plain Receiver. */
package net.sf.saxon.event;

import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

/**
 * A SequenceReceiver in front of a Receiver: nodes given to append() are copied as events,
 * atomic values become text (adjacent values separated by a space).
 */
public class TreeReceiver extends ProxyReceiver {

    private boolean previousAtomic = false;

    public TreeReceiver(Receiver nextInChain) {
        nextReceiver = nextInChain;
        if (nextInChain != null) {
            pipelineConfiguration = nextInChain.getPipelineConfiguration();
        }
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        pipelineConfiguration = pipe;
        nextReceiver.setPipelineConfiguration(pipe);
    }

    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
        previousAtomic = false;
    }

    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
        previousAtomic = false;
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
        previousAtomic = false;
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
        previousAtomic = false;
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (chars.length() > 0) {
            nextReceiver.characters(chars, locationId, properties);
        }
        previousAtomic = false;
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        nextReceiver.processingInstruction(target, data, locationId, properties);
        previousAtomic = false;
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        nextReceiver.comment(chars, locationId, properties);
        previousAtomic = false;
    }

    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (item == null) {
            return;
        }
        if (item instanceof NodeInfo) {
            copyItem(item, nextReceiver, locationId, copyNamespaces);
            previousAtomic = false;
        } else {
            if (previousAtomic) {
                nextReceiver.characters(" ", locationId, 0);
            }
            nextReceiver.characters(item.getStringValueCS(), locationId, 0);
            previousAtomic = true;
        }
    }

    /**
     * Send an item to a Receiver as events; a document node contributes its children.
     */
    static void copyItem(Item item, Receiver out, int locationId, int copyNamespaces) throws XPathException {
        if (item instanceof NodeInfo) {
            NodeInfo node = (NodeInfo)item;
            if (node.getNodeKind() == Type.DOCUMENT) {
                AxisIterator kids = node.iterateAxis(Axis.CHILD);
                while (true) {
                    NodeInfo kid = (NodeInfo)kids.next();
                    if (kid == null) {
                        break;
                    }
                    kid.copy(out, copyNamespaces, true, locationId);
                }
            } else {
                node.copy(out, copyNamespaces, true, locationId);
            }
        } else {
            out.characters(item.getStringValueCS(), locationId, 0);
        }
    }
}
