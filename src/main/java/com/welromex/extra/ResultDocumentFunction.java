/*
 * Implements an XPath extension function that writes a node out as a separate file and evaluates
 * to the empty sequence. It reads its three arguments in turn: the href is resolved to a file, the
 * attributes of the optional third-argument element become serialization properties, and the
 * second argument must be exactly one node. The serialization itself is left to Saxon's
 * QueryResult.serialize.
 */
package com.welromex.extra;

import java.io.File;
import java.net.URI;
import java.util.Properties;

import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

/**
 * The vendor result-document(href, content, properties) function: it serializes a node to a
 * secondary result document. The href is resolved against the static base URI; the attributes of
 * the properties element are the serialization properties (method="xml", indent="yes", ...).
 */
public class ResultDocumentFunction extends SystemFunction {

    public ResultDocumentFunction() {
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        String href = argument[0].evaluateItem(context).getStringValue();
        Properties props = new Properties();
        // The third argument may evaluate to nothing, and then no properties are set and the
        // serializer keeps its own defaults.
        NodeInfo propElement = (NodeInfo)argument[2].evaluateItem(context);
        if (propElement != null) {
            AxisIterator atts = propElement.iterateAxis(Axis.ATTRIBUTE);
            while (true) {
                NodeInfo att = (NodeInfo)atts.next();
                if (att == null) {
                    break;
                }
                // Each attribute becomes one property under its display name, so indent="yes" is
                // stored as the property indent with the value yes.
                props.setProperty(att.getDisplayName(), att.getStringValue());
            }
        }
        File file;
        try {
            String base = getSystemId();
            // With no base URI the href is resolved against the current directory. For example,
            // base file:/a/b/q.xq and href out.xml give file:/a/b/out.xml.
            URI uri = (base == null ? new File("").toURI() : new URI(base)).resolve(href);
            // new File(URI) accepts only an absolute file: URI, so an http: result or a bad href
            // ends up in the catch below as an invalid href.
            file = new File(uri);
        } catch (Exception err) {
            throw new XPathException("Invalid href for result-document(): " + href);
        }
        SequenceIterator content = argument[1].iterate(context);
        // At most two items are pulled, which is enough to reject an empty result, an atomic
        // value, or more than one item.
        Item item = content.next();
        if (!(item instanceof NodeInfo) || content.next() != null) {
            throw new XPathException("The content of result-document() must be a single node");
        }
        QueryResult.serialize((NodeInfo)item, new StreamResult(file), props);
        // Null stands for the empty sequence; the only effect of the call is the file that was
        // written.
        return null;
    }

}
