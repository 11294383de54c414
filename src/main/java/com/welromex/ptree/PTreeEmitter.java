package com.welromex.ptree;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * The serializer for the "ptree" output method: it writes the events as a persistent tree,
 * a binary file that PTreeSource loads again. Names and type annotations are written as
 * strings, so the file does not depend on the name pool. The output goes to the StreamResult
 * (its OutputStream or system ID) or, failing that, to the file named by the system ID.
 */

public class PTreeEmitter extends SequenceReceiver {

    static final String MAGIC = "PTREE-1";
    static final int START_DOCUMENT = 1, END_DOCUMENT = 2, START_ELEMENT = 3, NAMESPACE = 4,
            ATTRIBUTE = 5, START_CONTENT = 6, END_ELEMENT = 7, TEXT = 8, COMMENT = 9, PI = 10, END = 0;

    private StreamResult result;
    private DataOutputStream out;
    private boolean mustClose = false;

    public PTreeEmitter() {
    }

    public void setStreamResult(StreamResult result) {
        this.result = result;
    }

    public void open() throws XPathException {
        if (out != null) {
            return;
        }
        OutputStream os = (result == null ? null : result.getOutputStream());
        String sysId = (result != null && result.getSystemId() != null ? result.getSystemId() : getSystemId());
        try {
            if (os == null) {
                if (sysId == null) {
                    throw new XPathException("No destination given for the ptree output method");
                }
                File file = (sysId.startsWith("file:") ? new File(new URI(sysId)) : new File(sysId));
                os = new FileOutputStream(file);
                mustClose = true;
            }
            out = new DataOutputStream(new BufferedOutputStream(os));
            out.writeUTF(MAGIC);
        } catch (IOException e) {
            throw new XPathException(e);
        } catch (java.net.URISyntaxException e) {
            throw new XPathException(e);
        }
    }

    private void write(int code, String a, String b, String c) throws XPathException {
        if (out == null) {
            open();
        }
        try {
            out.writeByte(code);
            if (a != null) out.writeUTF(a);
            if (b != null) out.writeUTF(b);
            if (c != null) out.writeUTF(c);
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    private String name(int nameCode) {
        NamePool pool = getNamePool();
        return pool.getPrefix(nameCode) + " " + pool.getClarkName(nameCode);
    }

    private String type(int typeCode) {
        return (typeCode <= 0 ? "" : getNamePool().getClarkName(typeCode & 0xfffff));
    }

    public void startDocument(int properties) throws XPathException {
        write(START_DOCUMENT, null, null, null);
    }

    public void endDocument() throws XPathException {
        write(END_DOCUMENT, null, null, null);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        write(START_ELEMENT, name(nameCode), type(typeCode), null);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        NamePool pool = getNamePool();
        write(NAMESPACE, pool.getPrefixFromNamespaceCode(namespaceCode),
                pool.getURIFromNamespaceCode(namespaceCode), null);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        write(ATTRIBUTE, name(nameCode), type(typeCode), value.toString());
    }

    public void startContent() throws XPathException {
        write(START_CONTENT, null, null, null);
    }

    public void endElement() throws XPathException {
        write(END_ELEMENT, null, null, null);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        write(TEXT, chars.toString(), null, null);
    }

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        write(PI, target, data.toString(), null);
    }

    public void comment(CharSequence content, int locationId, int properties) throws XPathException {
        write(COMMENT, content.toString(), null, null);
    }

    /**
     * Only nodes can be written to a persistent tree; atomic values are written as text
     */

    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (item instanceof NodeInfo) {
            throw new XPathException("The ptree output method accepts only a document, written as events");
        }
        characters(item.getStringValueCS(), locationId, 0);
    }

    public void close() throws XPathException {
        if (out == null) {
            return;
        }
        write(END, null, null, null);
        try {
            out.flush();
            if (mustClose) {
                out.close();
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
        out = null;
    }
}
