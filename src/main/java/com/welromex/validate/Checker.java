package com.welromex.validate;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * Base class for receivers that inspect a stream of events. Every event is accepted and
 * ignored; subclasses override the events they look at.
 */

public class Checker implements Receiver {

    private PipelineConfiguration pipe;
    private String systemId;

    public Checker() {
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    public void open() throws XPathException {}

    public void startDocument(int properties) throws XPathException {}

    public void endDocument() throws XPathException {}

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {}

    public void namespace(int namespaceCode, int properties) throws XPathException {}

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {}

    public void startContent() throws XPathException {}

    public void endElement() throws XPathException {}

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {}

    public void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException {}

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {}

    public void close() throws XPathException {}
}
