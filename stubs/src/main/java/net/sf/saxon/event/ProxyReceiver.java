/* Part of the engine stand-in: a filter that passes every event to the next Receiver. */
package net.sf.saxon.event;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;

/**
 * A pass-through filter; subclasses override the events they change.
 */
public class ProxyReceiver extends SequenceReceiver {

    protected Receiver nextReceiver;

    public ProxyReceiver() {
    }

    public void setUnderlyingReceiver(Receiver receiver) {
        nextReceiver = receiver;
        if (receiver != null && pipelineConfiguration != null && receiver.getPipelineConfiguration() == null) {
            receiver.setPipelineConfiguration(pipelineConfiguration);
        }
    }

    public Receiver getUnderlyingReceiver() {
        return nextReceiver;
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        if (pipelineConfiguration != pipe) {
            pipelineConfiguration = pipe;
            if (nextReceiver != null && nextReceiver.getPipelineConfiguration() != pipe) {
                nextReceiver.setPipelineConfiguration(pipe);
            }
        }
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
        if (nextReceiver != null) {
            nextReceiver.setSystemId(systemId);
        }
    }

    /**
     * With no underlying receiver set, this open() simply fails on the null nextReceiver, whereas
     * the library's ProxyReceiver checks for that case first and throws an IllegalStateException.
     */
    public void open() throws XPathException {
        nextReceiver.open();
    }

    public void close() throws XPathException {
        nextReceiver.close();
    }

    public void startDocument(int properties) throws XPathException {
        nextReceiver.startDocument(properties);
    }

    public void endDocument() throws XPathException {
        nextReceiver.endDocument();
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        nextReceiver.namespace(namespaceCode, properties);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    public void startContent() throws XPathException {
        nextReceiver.startContent();
    }

    public void endElement() throws XPathException {
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        nextReceiver.characters(chars, locationId, properties);
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        nextReceiver.processingInstruction(target, data, locationId, properties);
    }

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        nextReceiver.comment(chars, locationId, properties);
    }

    /**
     * Pass an item on: to append() when the next stage takes items, else copied as events.
     */
    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (nextReceiver instanceof SequenceReceiver) {
            ((SequenceReceiver)nextReceiver).append(item, locationId, copyNamespaces);
        } else {
            TreeReceiver.copyItem(item, this, locationId, copyNamespaces);
        }
    }
}
