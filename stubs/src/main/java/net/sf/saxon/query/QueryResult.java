/* Part of the engine stand-in: serializes a node (as XML) to a String or a Result. */
package net.sf.saxon.query;

import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;

/**
 * Serializes query results.
 */
public class QueryResult {

    private QueryResult() {
    }

    /**
     * Serialize a node as indented XML without an XML declaration.
     */
    public static String serialize(NodeInfo node) throws XPathException {
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "xml");
        props.setProperty(OutputKeys.INDENT, "yes");
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        serialize(node, new StreamResult(sw), props);
        return sw.toString();
    }

    /**
     * Serialize a node to a Result with the given output properties.
     */
    public static void serialize(NodeInfo node, Result destination, Properties outputProperties)
            throws XPathException {
        Configuration config = node.getConfiguration();
        Receiver out = config.getSerializerFactory().getReceiver(
                destination, config.makePipelineConfiguration(), outputProperties);
        TreeReceiver tr = new TreeReceiver(out);
        tr.open();
        tr.startDocument(0);
        tr.append(node, 0, NodeInfo.ALL_NAMESPACES);
        tr.endDocument();
        tr.close();
    }
}
