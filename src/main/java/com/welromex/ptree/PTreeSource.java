/*
 * Rebuilds a TinyTree document from a file written by PTreeEmitter. After checking the magic
 * number, load() replays each record into a TinyBuilder until it reaches the END record. Names and
 * type annotations are re-registered in the configuration's name pool as the records are read.
 */
package com.welromex.ptree;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.trans.XPathException;

/**
 * A Source that is a persistent tree file written by PTreeEmitter. Loading it rebuilds the
 * document, with its type annotations, without parsing or validating it again.
 */

public class PTreeSource implements Source {

    private String systemId;

    public PTreeSource(String systemId) {
        this.systemId = systemId;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public String getSystemId() {
        return systemId;
    }

    /**
     * Load the persistent tree
     * @return the document node of the tree
     * @throws XPathException if the file cannot be read or is not a persistent tree
     */

    public DocumentInfo load(SchemaAwareConfiguration config) throws XPathException {
        NamePool pool = config.getNamePool();
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(config.makePipelineConfiguration());
        builder.setSystemId(systemId);
        DataInputStream in = null;
        try {
            // A colon after position 1 marks a URL. A colon at position 1, as in a drive-letter
            // path, or no colon at all, means a file path.
            InputStream is = (systemId.indexOf(':') > 1 ? new URL(systemId).openStream() : new FileInputStream(systemId));
            in = new DataInputStream(new BufferedInputStream(is));
            // A file that does not start with the emitter's magic number is rejected before any
            // building begins.
            if (in.readInt() != PTreeEmitter.MAGIC) {
                throw new XPathException(systemId + " is not a persistent tree file");
            }
            builder.open();
            // The emitter writes no document event, so the document node is opened here and closed
            // at END.
            builder.startDocument(0);
            while (true) {
                // Each case reads its strings in the order the emitter wrote them; Java evaluates
                // arguments left to right, so the name is read before the type.
                switch (in.readByte()) {
                    case PTreeEmitter.END:
                        builder.endDocument();
                        builder.close();
                        return (DocumentInfo)builder.getCurrentRoot();
                    case PTreeEmitter.START_ELEMENT:
                        // An empty type string becomes the fixed code given as the third argument;
                        // an element and an attribute are given different codes.
                        builder.startElement(name(pool, read(in)), type(pool, read(in), 630), 0, 0);
                        break;
                    case PTreeEmitter.NAMESPACE:
                        builder.namespace(pool.allocateNamespaceCode(read(in), read(in)), 0);
                        break;
                    case PTreeEmitter.ATTRIBUTE:
                        int nc = name(pool, read(in));
                        builder.attribute(nc, type(pool, read(in), 631), read(in), 0, 0);
                        break;
                    case PTreeEmitter.END_ELEMENT:
                        builder.endElement();
                        break;
                    case PTreeEmitter.TEXT:
                        builder.characters(read(in), 0, 0);
                        break;
                    case PTreeEmitter.COMMENT:
                        builder.comment(read(in), 0, 0);
                        break;
                    case PTreeEmitter.PI:
                        builder.processingInstruction(read(in), read(in), 0, 0);
                        break;
                    // Any unknown code byte, such as one from a file written in a different
                    // layout, stops the load.
                    default:
                        throw new XPathException(systemId + ": corrupt persistent tree file");
                }
            }
        } catch (EOFException e) {
            throw new XPathException(systemId + " is not a persistent tree file, or it is truncated");
        } catch (IOException e) {
            throw new XPathException("Failed to read persistent tree " + systemId + ": " + e.getMessage());
        } finally {
            // The stream is closed on every path, including the normal return from the END case.
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    private String read(DataInputStream in) throws IOException, XPathException {
        int length = in.readInt();
        // A negative length can only come from corrupt data, and it is caught before an array is
        // allocated.
        if (length < 0) {
            throw new XPathException(systemId + ": corrupt persistent tree file");
        }
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return new String(bytes, "UTF-8");
    }

    /**
     * Allocate a name code from "prefix {uri}local"
     */

    private static int name(NamePool pool, String s) {
        // The split is at the first space. For example, "p {u}a" gives the prefix p, the URI u and
        // the local name a, while " a" gives no prefix, no URI and a.
        int space = s.indexOf(' ');
        String prefix = s.substring(0, space);
        String clark = s.substring(space + 1);
        String uri = "";
        String local = clark;
        if (clark.startsWith("{")) {
            int close = clark.indexOf('}');
            uri = clark.substring(1, close);
            local = clark.substring(close + 1);
        }
        return pool.allocate(prefix, uri, local);
    }

    private static int type(NamePool pool, String s, int untyped) {
        // An empty string means no annotation was written; otherwise the Clark name is allocated
        // and only its low 20 bits are kept, matching the emitter's mask.
        return (s.length() == 0 ? untyped : (pool.allocateClarkName(s) & 0xfffff));
    }
}
