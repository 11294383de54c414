/*
 * Writes a stream of tree-building events into a binary file that PTreeSource reads back. Every
 * event handler funnels into write(), which opens the file on first use, writes a code byte, and
 * then writes the event's strings. close() adds the END record that the reader needs to finish.
 * Names and types are written as text rather than pool codes, so the file can be loaded with any
 * name pool.
 */
package com.welromex.ptree;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * The serializer for the "ptree" output method: it writes a document as a persistent tree, a
 * binary file that PTreeSource loads again. The file is a magic number, then one record per
 * event: a code byte and its strings. Names are written as "prefix {uri}local" and type
 * annotations as Clark names, so the file does not depend on the name pool. The destination
 * is the file named by the system ID.
 */

public class PTreeEmitter extends SequenceReceiver {

    static final int MAGIC = 0x50545231;    // "PTR1"
    /**
     * END is written only by close(), and the reader stops at it; the other codes each tag one
     * event record.
     */
    static final int START_ELEMENT = 1, NAMESPACE = 2, ATTRIBUTE = 3, END_ELEMENT = 4, TEXT = 5,
            COMMENT = 6, PI = 7, END = 0;

    /**
     * Null until the first open, and null again after close, which is how both methods tell
     * whether the file is open.
     */
    private DataOutputStream out;

    public PTreeEmitter() {
    }

    public void open() throws XPathException {
        // open() is also called before every record is written, so this early return makes
        // repeated calls harmless and opens the file at the first event even if open() was never
        // called.
        if (out != null) {
            return;
        }
        String sysId = getSystemId();
        if (sysId == null) {
            throw new XPathException("No destination file given for the ptree output method");
        }
        try {
            // A file: system ID is turned into a path through URI; anything else is taken as a
            // file path as it stands.
            File file = (sysId.startsWith("file:") ? new File(new URI(sysId)) : new File(sysId));
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
            out.writeInt(MAGIC);
        } catch (IOException e) {
            throw new XPathException("Cannot write persistent tree " + sysId + ": " + e.getMessage());
        } catch (java.net.URISyntaxException e) {
            throw new XPathException("Invalid destination URI " + sysId);
        }
    }

    private void write(int code, String a, String b, String c) throws XPathException {
        open();
        try {
            out.writeByte(code);
            String[] strings = {a, b, c};
            // Writing stops at the first null string, so records have 0 to 3 strings. The
            // END_ELEMENT record is one byte, while an attribute writes its name, its type
            // (possibly an empty string), and its value. For example, the text "hé" is written as
            // the code 5, the length 3, then its 3 bytes.
            for (int i = 0; i < 3 && strings[i] != null; i++) {
                // length and UTF-8 bytes (writeUTF would limit a text node to 64K bytes)
                byte[] bytes = strings[i].getBytes("UTF-8");
                out.writeInt(bytes.length);
                out.write(bytes);
            }
        } catch (IOException e) {
            throw new XPathException(e);
        }
    }

    private String name(int nameCode) {
        NamePool pool = getNamePool();
        // With no prefix the result starts with a space, as in " {u}a". The reader splits at the
        // first space, and that split is unambiguous because a prefix cannot contain a space.
        return pool.getPrefix(nameCode) + " " + pool.getClarkName(nameCode);
    }

    private String type(int typeCode) {
        // A code of zero or below is written as an empty string, which the reader turns back into
        // its untyped code. Otherwise only the low 20 bits of the code are used to look up the
        // name.
        return (typeCode <= 0 ? "" : getNamePool().getClarkName(typeCode & 0xfffff));
    }

    /** The document node is implied: PTreeSource makes one */
    public void startDocument(int properties) throws XPathException {
    }

    public void endDocument() throws XPathException {
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        write(START_ELEMENT, name(nameCode), type(typeCode), null);
    }

    public void namespace(int namespaceCode, int properties) throws XPathException {
        NamePool pool = getNamePool();
        // The record holds the prefix followed by the URI, which is the order in which PTreeSource
        // passes them to allocateNamespaceCode.
        write(NAMESPACE, pool.getPrefixFromNamespaceCode(namespaceCode),
                pool.getURIFromNamespaceCode(namespaceCode), null);
    }

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        write(ATTRIBUTE, name(nameCode), type(typeCode), value.toString());
    }

    public void startContent() throws XPathException {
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
     * A node is written as its events; an atomic value as text
     */

    public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
        if (item instanceof NodeInfo) {
            ((NodeInfo)item).copy(this, copyNamespaces, true, locationId);
        } else {
            characters(item.getStringValueCS(), locationId, 0);
        }
    }

    public void close() throws XPathException {
        // A close with nothing written creates no file and writes no END record; a second close
        // does nothing.
        if (out == null) {
            return;
        }
        write(END, null, null, null);
        try {
            out.close();
        } catch (IOException e) {
            throw new XPathException(e);
        }
        out = null;
    }
}
