/*
 * Re-validates an existing mutable tree and writes the resulting type annotations back onto its
 * nodes. validate() copies the tree as events through a NodeCounter, then a document or element
 * validator from the configuration, then a NodeUpdater sink. NodeCounter replaces each element's
 * location id with a running sequence number and files the copied node in a 16-slot ring shared
 * with the updater. The updater uses the number it receives to find that node again and set its
 * element and attribute annotations.
 */
package com.welromex.validate;

import java.io.File;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.CopyInformee;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.Validation;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;

/**
 * This class validates the content of a mutable tree in situ, updating the type annotations
 * of its nodes.
 */
public class InSituValidator {

    private MutableNodeInfo root;
    private int validationMode;
    /**
     * Indexed by sequence number modulo 16; a slot is overwritten 16 elements later, so the
     * updater must handle an element before then.
     */
    private MutableNodeInfo[] nodeBuffer = new MutableNodeInfo[16];

    public InSituValidator(MutableNodeInfo root, int validationMode) {
        this.root = root;
        this.validationMode = validationMode;
    }

    public void validate() throws XPathException {

        Configuration config = root.getConfiguration();
        // Because the pipeline ends in a sink, the validated events are used only to update
        // annotations.
        SequenceReceiver endPoint = new NodeUpdater();
        endPoint.setPipelineConfiguration(config.makePipelineConfiguration());

        Receiver validator;
        if (root instanceof DocumentInfo) {
            validator = config.getDocumentValidator(
                    endPoint, root.getSystemId(), validationMode, 3, null, -1);
        } else {
            validator = config.getElementValidator(
                    endPoint, root.getNameCode(), 0, null, validationMode);
        }

        Receiver startPoint = new NodeCounter(validator);
        // The copy drives the whole validation, and annotations change in place as the events
        // reach the updater.
        root.copy(startPoint, NodeInfo.ALL_NAMESPACES, false, 0);

    }

    /**
     * Passes each element's sequence number as its location id, and remembers the element
     * nodes being copied so that the updater can find them again.
     */
    private class NodeCounter extends ProxyReceiver implements CopyInformee {

        int counter = 0;

        public NodeCounter(Receiver next) {
            setUnderlyingReceiver(next);
        }

        public void notifyElementNode(NodeInfo element) {
            // The counter only advances in startElement, so a node stored before its matching
            // startElement lands in the slot that startElement's number maps to.
            nodeBuffer[counter%16] = (MutableNodeInfo)element;
        }

        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            // The original location id is dropped: the fifth element copied gets id 4 and is found
            // in slot 4 % 16 = 4, which the 21st element reuses.
            getUnderlyingReceiver().startElement(nameCode, typeCode, counter++, properties);
        }
    }

    /**
     * Receives the validated events and writes the resulting type annotations back to the tree.
     */
    private class NodeUpdater extends Sink {

        private MutableNodeInfo currentElement;

        public NodeUpdater() {
        }

        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            MutableNodeInfo node = nodeBuffer[locationId%16];
            node.setTypeAnnotation(typeCode);
            currentElement = node;
        }

        public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
            if ((properties & 8) == 0) {
                // existing attribute: find it and update its annotation
                AxisIterator axis = currentElement.iterateAxis(Axis.ATTRIBUTE);
                // Matches on the fingerprint, i.e. nameCode reduced by FP_MASK; if no attribute
                // matches, the annotation is dropped.
                while (true) {
                    NodeInfo att = (NodeInfo)axis.next();
                    if (att == null) {
                        return;
                    }
                    if (att.getFingerprint() == (nameCode & NamePool.FP_MASK)) {
                        ((MutableNodeInfo)att).setTypeAnnotation(typeCode);
                        return;
                    }
                }
            } else {
                // attribute added during validation
                currentElement.putAttribute(nameCode, typeCode, value, 0);
            }


        }
    }

    /**
     * The cast assumes the configured tree model yields mutable nodes.
     */
    public static void main(String[] args) throws Exception {
        Configuration config = new SchemaAwareConfiguration();
        config.setTreeModel(0);
        DocumentInfo doc = config.buildDocument(new StreamSource(new File("c:/MyJava/samples/data/books.xml")));

        InSituValidator val = new InSituValidator((MutableNodeInfo)doc, Validation.STRICT);
        val.validate();
        System.out.println(QueryResult.serialize(doc));
    }


}
