/*
 * Implements an extension function that returns, as a lazy sequence, the parts of a document
 * picked out by a restricted path, without building the whole tree. iterate() splits the argument
 * string into a document URI and a path, turns the path into a Selection built with the namespaces
 * captured in checkArguments, and resolves the URI to a Source. start() then runs the parse on a
 * daemon thread, and the StreamIterator reads the results from the shared Conduit on the caller's
 * thread. Because the Selection needs those namespaces, checkArguments must run before iterate.
 */
package com.welromex.extra;

import com.welromex.schema.Selection;

import java.util.StringTokenizer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceWriter;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;

/**
 * The vendor stream() function. Its argument is a path into a document, as the string
 * "doc('uri')/path": child steps, "//" before a step, a final "@name" step, and "|" between
 * alternatives that each start with "/" or "//". The document is parsed in a second thread; a
 * WatchManager on the parse hands each subtree the path selects to a SubtreeCopyWatch, which
 * copies it (or the selected attributes), and the copies pass through a Conduit to the
 * iterator returned here, in document order.
 */
public class StreamFn extends SystemFunction {

    /** doc('uri') or doc("uri"), then the path */
    private static final Pattern REQUEST = Pattern.compile("doc\\(\\s*(['\"])(.*?)\\1\\s*\\)(.+)", Pattern.DOTALL);

    /**
     * Filled in by checkArguments and carried over by copy(); used to resolve the prefixes in the
     * path.
     */
    private NamespaceResolver resolver;
    private String defaultNamespace = "";

    public StreamFn() {
    }

    /** Keep the namespaces of the static context, for the prefixes used in the path */
    public void checkArguments(ExpressionVisitor visitor) throws XPathException {
        super.checkArguments(visitor);
        resolver = visitor.getStaticContext().getNamespaceResolver();
        defaultNamespace = visitor.getStaticContext().getDefaultElementNamespace();
    }

    public Expression copy() {
        // The static namespaces are copied over explicitly, so the copy builds the same Selection
        // as the original.
        StreamFn f = (StreamFn)super.copy();
        f.resolver = resolver;
        f.defaultNamespace = defaultNamespace;
        return f;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // The string is trimmed so that whitespace around the call text does not stop the
        // whole-string match.
        String request = argument[0].evaluateAsString(context).toString().trim();
        Matcher m = REQUEST.matcher(request);
        if (!m.matches()) {
            throw new XPathException("The argument of saxon:stream() must have the form doc('uri')/path, not "
                    + request);
        }
        // The \1 backreference makes the closing quote match the opening one, so group 2 is the
        // URI alone and group 3 is everything after the closing parenthesis.
        String href = m.group(2);
        // the path from the document node, in the form of a Selection: "//a" becomes ".//a", "/a" becomes "a"
        StringBuffer path = new StringBuffer();
        // With returnDelims set to true, each "|" comes back as its own token and is copied
        // through as it is. For example, "//x | /r/@z" becomes ".//x|r/@z".
        StringTokenizer alternatives = new StringTokenizer(m.group(3), "|", true);
        while (alternatives.hasMoreTokens()) {
            String alt = alternatives.nextToken().trim();
            if (alt.equals("|")) {
                path.append('|');
            } else if (alt.startsWith("//")) {
                path.append(".//").append(alt.substring(2));
            } else if (alt.startsWith("/") && alt.length() > 1) {
                path.append(alt.substring(1));
            } else {
                throw new XPathException("Each path in the argument of saxon:stream() must start with / or //, not "
                        + request);
            }
        }
        Configuration config = context.getConfiguration();
        Selection selection = new Selection(path.toString(), resolver, defaultNamespace, config.getNamePool());
        return new StreamIterator(this, context, start(resolve(href, context), selection, config));
    }

    private static Source resolve(String href, XPathContext context) throws XPathException {
        try {
            URIResolver r = context.getController().getURIResolver();
            // The controller's resolver is tried first, and the configuration's system resolver is
            // used when there is none or when it returns null.
            Source source = (r == null ? null : r.resolve(href, null));
            return (source != null ? source : context.getConfiguration().getSystemURIResolver().resolve(href, null));
        } catch (TransformerException e) {
            throw XPathException.makeXPathException(e);
        }
    }

    /** Start the parse in its own thread, the copies going to the conduit returned */
    private static Conduit start(final Source source, Selection selection, Configuration config) {
        final Conduit conduit = new Conduit();
        final PipelineConfiguration pipe = config.makePipelineConfiguration();
        SequenceWriter pusher = new SequenceWriter() {
            public void write(Item item) {
                conduit.write(item);
            }
        };
        pusher.setPipelineConfiguration(pipe);
        final WatchManager manager = new WatchManager();
        manager.setPipelineConfiguration(pipe);
        // The parse events themselves go to a Sink and are dropped; only the SubtreeCopyWatch
        // passes anything on, through the pusher into the conduit.
        manager.setUnderlyingReceiver(new Sink());
        manager.addWatch(new SubtreeCopyWatch(selection, pipe, pusher));
        Thread producer = new Thread() {
            public void run() {
                try {
                    // The call to finish() is reached only after the whole parse has succeeded;
                    // any failure goes to the conduit as an error instead, so the reading side
                    // gets either the end of the data or the error.
                    new Sender(pipe).send(source, manager, true);
                    conduit.finish();
                } catch (XPathException e) {
                    conduit.signalProducerError(e);
                } catch (RuntimeException e) {
                    conduit.signalProducerError(new XPathException(e));
                }
            }
        };
        // As a daemon, the thread does not keep the JVM alive if the iterator is abandoned before
        // the end.
        producer.setDaemon(true);
        producer.start();
        return conduit;
    }

    /** Reads the copies from the conduit */
    private static class StreamIterator implements SequenceIterator {

        private StreamFn function;
        private XPathContext context;
        private Conduit conduit;
        private Item current;
        private int position = 0;

        StreamIterator(StreamFn function, XPathContext context, Conduit conduit) {
            this.function = function;
            this.context = context;
            this.conduit = conduit;
        }

        public Item next() throws XPathException {
            // Once position is -1, the sequence has ended, and later calls return null without
            // reading the conduit again.
            if (position < 0) {
                return null;
            }
            current = conduit.read();
            position = (current == null ? -1 : position + 1);
            return current;
        }

        public Item current() {
            return current;
        }

        public int position() {
            return position;
        }

        /** Stop reading: the producer's further writes are dropped */
        public void close() {
            conduit.close();
        }

        public SequenceIterator getAnother() throws XPathException {
            // A fresh iterator means evaluating the argument again and running a new parse on a
            // new thread.
            return function.iterate(context);
        }

        public int getProperty() {
            return 0;
        }
    }
}
