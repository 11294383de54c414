package com.welromex.ptree;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.transform.Source;

import net.sf.saxon.event.PipelineConfiguration;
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
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        TinyBuilder builder = new TinyBuilder();
        builder.setPipelineConfiguration(pipe);
        builder.setSystemId(systemId);
        DataInputStream in = null;
        try {
            InputStream is = new URL(systemId).openStream();
            in = new DataInputStream(new BufferedInputStream(is));
            if (!PTreeEmitter.MAGIC.equals(in.readUTF())) {
                throw new XPathException(systemId + " is not a persistent tree file");
            }
            builder.open();
            while (true) {
                int code = in.readByte();
                switch (code) {
                    case PTreeEmitter.END:
                        builder.close();
                        return (DocumentInfo)builder.getCurrentRoot();
                    case PTreeEmitter.START_DOCUMENT:
                        builder.startDocument(0);
                        break;
                    case PTreeEmitter.END_DOCUMENT:
                        builder.endDocument();
                        break;
                    case PTreeEmitter.START_ELEMENT:
                        builder.startElement(name(pool, in.readUTF()), type(pool, in.readUTF(), 630), 0, 0);
                        break;
                    case PTreeEmitter.NAMESPACE:
                        builder.namespace(pool.allocateNamespaceCode(in.readUTF(), in.readUTF()), 0);
                        break;
                    case PTreeEmitter.ATTRIBUTE:
                        int nc = name(pool, in.readUTF());
                        builder.attribute(nc, type(pool, in.readUTF(), 631), in.readUTF(), 0, 0);
                        break;
                    case PTreeEmitter.START_CONTENT:
                        builder.startContent();
                        break;
                    case PTreeEmitter.END_ELEMENT:
                        builder.endElement();
                        break;
                    case PTreeEmitter.TEXT:
                        builder.characters(in.readUTF(), 0, 0);
                        break;
                    case PTreeEmitter.COMMENT:
                        builder.comment(in.readUTF(), 0, 0);
                        break;
                    case PTreeEmitter.PI:
                        builder.processingInstruction(in.readUTF(), in.readUTF(), 0, 0);
                        break;
                    default:
                        throw new XPathException(systemId + ": corrupt persistent tree file");
                }
            }
        } catch (EOFException e) {
            throw new XPathException(systemId + ": persistent tree file is truncated");
        } catch (IOException e) {
            throw new XPathException("Failed to read persistent tree " + systemId + ": " + e.getMessage());
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    // ignore
                }
            }
        }
    }

    /**
     * Allocate a name code from "prefix {uri}local"
     */

    private static int name(NamePool pool, String s) {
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
        return (s.length() == 0 ? untyped : (pool.allocateClarkName(s) & 0xfffff));
    }
}
