/* Part of the engine stand-in: parses a Source with the JDK's SAX parser and sends its events to a Receiver. */
package net.sf.saxon.event;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.Source;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Sends the contents of a Source to a Receiver, with a document validator in front of it when
 * schema validation (1 strict, 2 lax) is requested by the configuration or the AugmentedSource;
 * without a licence for validation it refuses.
 */
public class Sender {

    private PipelineConfiguration pipe;

    public Sender(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    /**
     * Send the contents of a StreamSource, SAXSource, AugmentedSource or NodeInfo to a Receiver.
     * @param isFinal true if the receiver is the end of the pipeline (not used by the stand-in)
     */
    public void send(Source source, Receiver receiver, boolean isFinal) throws XPathException {
        Configuration config = pipe.getConfiguration();
        int validation = config.getSchemaValidationMode();
        int topLevel = -1;
        XMLReader parser = null;
        // Of the AugmentedSource, only the validation mode, top-level element and wrapped source
        // are used here; its other options, such as space stripping, line numbering or XInclude,
        // are ignored, though Saxon applies them.
        if (source instanceof AugmentedSource) {
            AugmentedSource as = (AugmentedSource)source;
            if (as.getSchemaValidation() != 0) {
                validation = as.getSchemaValidation();
            }
            StructuredQName top = as.getTopLevelElement();
            if (top != null) {
                topLevel = config.getNamePool().allocate(
                        top.getPrefix(), top.getNamespaceURI(), top.getLocalName());
            }
            source = as.getContainedSource();
        }
        if (receiver.getPipelineConfiguration() == null) {
            receiver.setPipelineConfiguration(pipe);
        }
        String systemId = source.getSystemId();
        if (systemId != null) {
            receiver.setSystemId(systemId);
        }
        ContentHandlerProxy handler = new ContentHandlerProxy(config.getNamePool(), systemId);
        pipe.setLocationProvider(handler);
        Receiver next = receiver;
        int mode = validation & 0xff;
        if (mode == 1 || mode == 2) {
            if (!config.isSchemaAware(Configuration.XML_SCHEMA)) {
                throw new RuntimeException("Operation requires a license for schema-aware processing");
            }
            next = config.getDocumentValidator(receiver, systemId, validation, 3, null, topLevel);
        }
        handler.out = next;

        if (source instanceof NodeInfo) {
            sendNode((NodeInfo)source, next, mode != 1 && mode != 2);
            return;
        }
        InputSource input;
        if (source instanceof SAXSource) {
            SAXSource ss = (SAXSource)source;
            if (parser == null) {
                parser = ss.getXMLReader();
            }
            input = ss.getInputSource();
        } else if (source instanceof StreamSource) {
            StreamSource ss = (StreamSource)source;
            input = new InputSource(systemId);
            input.setByteStream(ss.getInputStream());
            input.setCharacterStream(ss.getReader());
            input.setPublicId(ss.getPublicId());
        } else {
            // a Source of the configuration's own kind: it resolves it, e.g. to a tree
            Source resolved = config.resolveSource(source, config);
            if (resolved instanceof NodeInfo) {
                sendNode((NodeInfo)resolved, next, mode != 1 && mode != 2);
                return;
            }
            // Saxon's Sender also reads a DOMSource; here any Source that is not a stream, a SAX
            // source or a node, and that the configuration does not resolve to a node, ends in
            // this error.
            throw new XPathException("The engine stand-in cannot read a source of class " + source.getClass().getName());
        }
        if (parser == null) {
            parser = config.getSourceParser();
        }
        parser.setContentHandler(handler);
        parser.setErrorHandler(handler);
        parser.setDTDHandler(handler);
        try {
            parser.setFeature("http://xml.org/sax/features/namespaces", true);
            parser.setFeature("http://xml.org/sax/features/namespace-prefixes", false);
        } catch (SAXException e) {
            // the parser keeps its own settings
        }
        try {
            parser.setProperty("http://xml.org/sax/properties/lexical-handler", handler);
        } catch (SAXException e) {
            // no comments reported
        }
        try {
            parser.parse(input);
        } catch (SAXException e) {
            Exception inner = e.getException();
            if (inner instanceof XPathException) {
                throw (XPathException)inner;
            }
            XPathException err = new XPathException(e.getMessage());
            if (e instanceof SAXParseException) {
                err.setLocator(new ParseLocation((SAXParseException)e));
            }
            err.setErrorCode("SXXP0003");
            throw err;
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    private void sendNode(NodeInfo node, Receiver out, boolean copyAnnotations) throws XPathException {
        out.open();
        if (node.getNodeKind() == Type.DOCUMENT) {
            out.startDocument(0);
            AxisIterator kids = node.iterateAxis(Axis.CHILD);
            NodeInfo kid;
            while ((kid = (NodeInfo)kids.next()) != null) {
                kid.copy(out, NodeInfo.ALL_NAMESPACES, copyAnnotations, 0);
            }
            out.endDocument();
        } else {
            node.copy(out, NodeInfo.ALL_NAMESPACES, copyAnnotations, 0);
        }
        out.close();
    }

    /**
     * The place of a parse error.
     */
    private static class ParseLocation implements SaxonLocator {
        private SAXParseException e;

        ParseLocation(SAXParseException e) {
            this.e = e;
        }

        public String getPublicId() {
            return e.getPublicId();
        }

        public String getSystemId() {
            return e.getSystemId();
        }

        public int getLineNumber() {
            return e.getLineNumber();
        }

        public int getColumnNumber() {
            return e.getColumnNumber();
        }
    }

    /**
     * Turns SAX events into Receiver events; location ids are line numbers.
     */
    private static class ContentHandlerProxy extends DefaultHandler implements LexicalHandler, LocationProvider {

        Receiver out;
        private NamePool pool;
        private String systemId;
        private Locator locator;
        private List pendingNamespaces = new ArrayList();
        private StringBuffer text = new StringBuffer();
        private boolean inDTD = false;

        ContentHandlerProxy(NamePool pool, String systemId) {
            this.pool = pool;
            this.systemId = systemId;
        }

        public String getSystemId(int locationId) {
            if (locator != null && locator.getSystemId() != null) {
                return locator.getSystemId();
            }
            return systemId;
        }

        public int getLineNumber(int locationId) {
            return locationId;
        }

        private int line() {
            return (locator == null ? -1 : locator.getLineNumber());
        }

        private SAXException wrap(XPathException e) {
            return new SAXException(e);
        }

        private void flush() throws XPathException {
            if (text.length() > 0) {
                out.characters(text.toString(), line(), 0);
                text.setLength(0);
            }
        }

        public void setDocumentLocator(Locator locator) {
            this.locator = locator;
        }

        public void startDocument() throws SAXException {
            try {
                out.open();
                out.startDocument(0);
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void endDocument() throws SAXException {
            try {
                flush();
                out.endDocument();
                out.close();
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void startPrefixMapping(String prefix, String uri) {
            pendingNamespaces.add(new Integer(pool.allocateNamespaceCode(prefix, uri)));
        }

        private static String prefixOf(String qname) {
            int colon = qname.indexOf(':');
            return (colon < 0 ? "" : qname.substring(0, colon));
        }

        public void startElement(String uri, String local, String qname, Attributes atts) throws SAXException {
            try {
                flush();
                int lineNumber = line();
                out.startElement(pool.allocate(prefixOf(qname), uri, local), 630, lineNumber, 0);
                for (int i = 0; i < pendingNamespaces.size(); i++) {
                    out.namespace(((Integer)pendingNamespaces.get(i)).intValue(), 0);
                }
                pendingNamespaces.clear();
                for (int i = 0; i < atts.getLength(); i++) {
                    String aq = atts.getQName(i);
                    if (aq.equals("xmlns") || aq.startsWith("xmlns:")) {
                        continue;
                    }
                    int props = ("ID".equals(atts.getType(i)) ? 0x800 : 0);
                    out.attribute(pool.allocate(prefixOf(aq), atts.getURI(i), atts.getLocalName(i)),
                            631, atts.getValue(i), lineNumber, props);
                }
                out.startContent();
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void endElement(String uri, String local, String qname) throws SAXException {
            try {
                flush();
                out.endElement();
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void characters(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void ignorableWhitespace(char[] ch, int start, int length) {
            text.append(ch, start, length);
        }

        public void processingInstruction(String target, String data) throws SAXException {
            try {
                flush();
                out.processingInstruction(target, data, line(), 0);
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void comment(char[] ch, int start, int length) throws SAXException {
            if (inDTD) {
                return;
            }
            try {
                flush();
                out.comment(new String(ch, start, length), line(), 0);
            } catch (XPathException e) {
                throw wrap(e);
            }
        }

        public void startDTD(String name, String publicId, String systemId) {
            inDTD = true;
        }

        public void endDTD() {
            inDTD = false;
        }

        public void startEntity(String name) {}

        public void endEntity(String name) {}

        public void startCDATA() {}

        public void endCDATA() {}

        public void error(SAXParseException e) {
            // recoverable errors (e.g. DTD validity) are ignored
        }

        public void fatalError(SAXParseException e) throws SAXException {
            throw e;
        }

        public void warning(SAXParseException e) {
        }
    }
}
