/*
 * Serializes a node as indented XML to a given output URI when the pending update list reaches its
 * final phase.
 */
package com.welromex.update;

import java.util.Properties;
import java.util.Set;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

/**
* An action that serializes a node to an output URI.
*/

public class PutAction implements PendingUpdateAction {

     private NodeInfo node;
     private String outputUri;

     public PutAction(NodeInfo node, String outputUri) {
         this.node = node;
         this.outputUri = outputUri;
     }

     public void apply(XPathContext context, Set affectedRootSet) throws XPathException {
         // The URI string becomes the system ID of the stream result, and the serializer writes to
         // that location.
         Result result = new StreamResult(outputUri);
         Properties props = new Properties();
         props.setProperty(OutputKeys.METHOD, "xml");
         props.setProperty(OutputKeys.INDENT, "yes");

         // Nothing is added to affectedRootSet, because serializing leaves the tree unchanged.
         QueryResult.serialize(node, result, props);
     }

     public NodeInfo getTargetNode() {
         return node;
     }

    /**
     * Put actions are applied in the last phase, after all other actions.
     */

    public int getApplyPhase() {
        // Phase 6 maps to the last bucket in PendingUpdateListImpl, so the node is written only
        // after all other pending updates have been applied.
        return 6;
    }
}
