/* Part of the engine stand-in: makes the Receiver that writes events as XML to a Result. */
package net.sf.saxon.event;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;

/**
 * Makes serializers: the stand-in writes the xml method (indented when asked); a method given
 * as a Clark name goes to the configuration's makeEmitter hook.
 */
public class SerializerFactory {

    /**
     * Get a Receiver that serializes the events it receives to the given Result.
     */
    public Receiver getReceiver(Result result, PipelineConfiguration pipe, Properties props)
            throws XPathException {
        if (result instanceof Receiver) {
            return (Receiver)result;
        }
        String method = (props == null ? null : props.getProperty(OutputKeys.METHOD));
        if (method != null && method.startsWith("{")) {
            Receiver r = pipe.getConfiguration().makeEmitter(method, null);
            r.setPipelineConfiguration(pipe);
            // the destination reaches the method's Receiver as its system ID
            r.setSystemId(result.getSystemId());
            return r;
        }
        // Saxon also serializes to a SAXResult or a DOMResult; this stub accepts only a
        // StreamResult.
        if (!(result instanceof StreamResult)) {
            throw new XPathException("The engine stand-in can serialize only to a StreamResult");
        }
        // Every method not given as a Clark name, including html, xhtml and text, is written as
        // XML here, and of the properties only indent, omit-xml-declaration and encoding are read;
        // Saxon applies the method and the other properties as well.
        XMLEmitter e = new XMLEmitter((StreamResult)result, props);
        e.setPipelineConfiguration(pipe);
        return e;
    }

    /**
     * Writes events as XML text, declaring any namespace a name uses that is not in scope.
     */
    private static class XMLEmitter extends SequenceReceiver {

        private StreamResult result;
        private Writer writer;
        private boolean mustClose = false;
        private boolean indent;
        private boolean omitDeclaration;
        private String encoding;
        private boolean started = false;
        private boolean openStartTag = false;
        private boolean afterText = false;
        private boolean hadChildElement = false;
        private int level = 0;
        private String[] names = new String[20];
        private List inScope = new ArrayList();     // String[]{prefix, uri} declared by open elements
        private List counts = new ArrayList();      // how many each open element declared
        private int pendingName = -1;               // element whose own namespace is still to check

        XMLEmitter(StreamResult result, Properties props) {
            this.result = result;
            indent = props != null && "yes".equals(props.getProperty(OutputKeys.INDENT));
            omitDeclaration = props != null && "yes".equals(props.getProperty(OutputKeys.OMIT_XML_DECLARATION));
            encoding = (props == null ? null : props.getProperty(OutputKeys.ENCODING));
            if (encoding == null) {
                encoding = "UTF-8";
            }
        }

        private NamePool pool() {
            return getNamePool();
        }

        private void write(String s) throws XPathException {
            try {
                if (writer == null) {
                    makeWriter();
                }
                writer.write(s);
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }

        private void makeWriter() throws IOException, XPathException {
            writer = result.getWriter();
            if (writer == null) {
                OutputStream os = result.getOutputStream();
                if (os == null) {
                    String id = result.getSystemId();
                    if (id == null) {
                        throw new XPathException("The result has no writer, stream or system id");
                    }
                    File f = (id.startsWith("file:") ? new File(URI.create(id)) : new File(id));
                    os = new FileOutputStream(f);
                    mustClose = true;
                }
                // A character the encoding cannot represent is replaced by the writer's
                // replacement character here, where Saxon writes a character reference.
                writer = new BufferedWriter(new OutputStreamWriter(os, encoding));
            }
        }

        private void start() throws XPathException {
            if (!started) {
                started = true;
                if (!omitDeclaration) {
                    write("<?xml version=\"1.0\" encoding=\"" + encoding + "\"?>");
                    if (indent) {
                        write("\n");
                    }
                }
            }
        }

        private String lookup(String prefix) {
            for (int i = inScope.size() - 1; i >= 0; i--) {
                String[] b = (String[])inScope.get(i);
                if (b[0].equals(prefix)) {
                    return b[1];
                }
            }
            return (prefix.length() == 0 ? "" : null);
        }

        private void declare(String prefix, String uri) throws XPathException {
            if (uri.equals(lookup(prefix))) {
                return;
            }
            write(" xmlns" + (prefix.length() == 0 ? "" : ":" + prefix) + "=\"" + escape(uri, true) + "\"");
            inScope.add(new String[]{prefix, uri});
            int last = counts.size() - 1;
            counts.set(last, new Integer(((Integer)counts.get(last)).intValue() + 1));
        }

        private void fixElementNamespace() throws XPathException {
            if (pendingName != -1) {
                declare(pool().getPrefix(pendingName), pool().getURI(pendingName));
                pendingName = -1;
            }
        }

        private void closeStartTag() throws XPathException {
            fixElementNamespace();
            if (openStartTag) {
                write(">");
                openStartTag = false;
            }
        }

        private void newLine() throws XPathException {
            if (indent && !afterText && (started && (level > 0 || hadChildElement))) {
                StringBuffer sb = new StringBuffer("\n");
                for (int i = 0; i < level; i++) {
                    // Each level indents by two spaces here, while Saxon's default indentation is
                    // three spaces.
                    sb.append("  ");
                }
                write(sb.toString());
            }
        }

        private static String escape(CharSequence s, boolean inAttribute) {
            StringBuffer sb = new StringBuffer(s.length() + 8);
            for (int i = 0; i < s.length(); i++) {
                char c = s.charAt(i);
                switch (c) {
                    case '<': sb.append("&lt;"); break;
                    case '>': sb.append("&gt;"); break;
                    case '&': sb.append("&amp;"); break;
                    case '"': sb.append(inAttribute ? "&quot;" : "\""); break;
                    case '\n': sb.append(inAttribute ? "&#xA;" : "\n"); break;
                    case '\t': sb.append(inAttribute ? "&#x9;" : "\t"); break;
                    case '\r': sb.append("&#xD;"); break;
                    default: sb.append(c);
                }
            }
            return sb.toString();
        }

        public void open() throws XPathException {
        }

        public void startDocument(int properties) throws XPathException {
        }

        public void endDocument() throws XPathException {
        }

        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            start();
            closeStartTag();
            newLine();
            String name = pool().getDisplayName(nameCode);
            if (level == names.length) {
                String[] n = new String[level * 2];
                System.arraycopy(names, 0, n, 0, level);
                names = n;
            }
            names[level++] = name;
            write("<" + name);
            counts.add(new Integer(0));
            pendingName = nameCode;
            openStartTag = true;
            afterText = false;
            hadChildElement = false;
        }

        public void namespace(int namespaceCode, int properties) throws XPathException {
            declare(pool().getPrefixFromNamespaceCode(namespaceCode), pool().getURIFromNamespaceCode(namespaceCode));
        }

        public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {
            fixElementNamespace();
            String prefix = pool().getPrefix(nameCode);
            if (prefix.length() > 0) {
                declare(prefix, pool().getURI(nameCode));
            }
            write(" " + pool().getDisplayName(nameCode) + "=\"" + escape(value, true) + "\"");
        }

        public void startContent() throws XPathException {
        }

        public void endElement() throws XPathException {
            level--;
            fixElementNamespace();
            int n = ((Integer)counts.remove(counts.size() - 1)).intValue();
            for (int i = 0; i < n; i++) {
                inScope.remove(inScope.size() - 1);
            }
            if (openStartTag) {
                write("/>");
                openStartTag = false;
            } else {
                if (hadChildElement) {
                    newLine();
                }
                write("</" + names[level] + ">");
            }
            afterText = false;
            hadChildElement = true;
        }

        public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
            if (chars.length() == 0) {
                return;
            }
            start();
            closeStartTag();
            write(escape(chars, false));
            afterText = true;
        }

        public void processingInstruction(String target, CharSequence data, int locationId, int properties)
                throws XPathException {
            start();
            closeStartTag();
            newLine();
            write("<?" + target + (data.length() == 0 ? "" : " " + data) + "?>");
            hadChildElement = true;
        }

        public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
            start();
            closeStartTag();
            newLine();
            write("<!--" + chars + "-->");
            hadChildElement = true;
        }

        public void append(Item item, int locationId, int copyNamespaces) throws XPathException {
            TreeReceiver.copyItem(item, this, locationId, copyNamespaces);
        }

        public void close() throws XPathException {
            try {
                if (writer != null) {
                    if (indent) {
                        writer.write("\n");
                    }
                    if (mustClose) {
                        writer.close();
                    } else {
                        writer.flush();
                    }
                }
            } catch (IOException e) {
                throw new XPathException(e);
            }
        }
    }
}
