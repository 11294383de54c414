/* Part of the engine stand-in: the push interface of the event pipeline. */
package net.sf.saxon.event;

import javax.xml.transform.Result;

import net.sf.saxon.trans.XPathException;

/**
 * Receives a stream of tree events (document, elements, attributes, text, ...).
 */
public interface Receiver extends Result {

    void setPipelineConfiguration(PipelineConfiguration config);

    PipelineConfiguration getPipelineConfiguration();

    void setSystemId(String systemId);

    void open() throws XPathException;

    void startDocument(int properties) throws XPathException;

    void endDocument() throws XPathException;

    void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException;

    void namespace(int namespaceCode, int properties) throws XPathException;

    void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException;

    void startContent() throws XPathException;

    void endElement() throws XPathException;

    void characters(CharSequence chars, int locationId, int properties) throws XPathException;

    void processingInstruction(String name, CharSequence data, int locationId, int properties)
            throws XPathException;

    void comment(CharSequence content, int locationId, int properties) throws XPathException;

    void close() throws XPathException;
}
