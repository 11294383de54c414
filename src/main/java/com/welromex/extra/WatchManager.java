package com.welromex.extra;

import com.welromex.validate.Watch;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Stack;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A WatchManager manages a set of Watches: entities that are interested in discovering the evaluation context in which
 * a particular subtree of the input document is processed.
 */

public class WatchManager extends ProxyReceiver implements NamespaceResolver {

    /**
     * Information about the relevant elements in the tree from the root to the current element
     */

    private int[] elementStack = new int[20];

    /**
     * Counts, for each open element, the receivers it pushed onto activeReceiverStack. endElement
     * pops and closes exactly that many.
     */
    private int[] receiverCountStack = new int[20];

    /**
     * Counts, for each open element, the codes it pushed onto namespaceStack, so they can be
     * discarded when the element ends.
     */
    private int[] namespaceCountStack = new int[20];

    protected int elementStackTop = 0;

    /**
     * Codes of the in-scope namespaces. Each holds a prefix code in the high 16 bits and a URI
     * code in the low 16 bits.
     */
    private int[] namespaceStack = new int[20];

    private int namespaceStackTop = 0;

    protected List watchList = new ArrayList(10);

    /**
     * Holds one list per open element: the watches that matched it. endElement deactivates exactly
     * those.
     */
    protected Stack activeWatchStack = new Stack();

    private Stack activeReceiverStack = new Stack();

    /**
     * Passed to deactivate, which has no location of its own at element end.
     */
    private int lastLocationId = 0;

    /**
     * Notify the start of an element.
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        ValidationException ve = null;
        // The three per-element arrays grow together and stay the same length. Growth doubles the
        // length, for example from 20 to 40.
        if (elementStackTop + 1 > elementStack.length) {
            int[] grownElements = new int[elementStackTop * 2];
            System.arraycopy(elementStack, 0, grownElements, 0, elementStackTop);
            elementStack = grownElements;
            int[] grownReceivers = new int[elementStackTop * 2];
            System.arraycopy(receiverCountStack, 0, grownReceivers, 0, elementStackTop);
            receiverCountStack = grownReceivers;
            int[] grownNamespaces = new int[elementStackTop * 2];
            System.arraycopy(namespaceCountStack, 0, grownNamespaces, 0, elementStackTop);
            namespaceCountStack = grownNamespaces;
        }

        // add the element name code to the element stack
        elementStack[elementStackTop] = nameCode;
        receiverCountStack[elementStackTop] = 0;
        namespaceCountStack[elementStackTop++] = 0;

        // now inform the Watches that an element has started
        List activeWatchList = new ArrayList(0);
        for (int i = 0; i < watchList.size(); i++) {
            Watch watch =  (Watch)watchList.get(i);
            boolean active = notifyWatch(watch, locationId);
            if (active) {
                activeWatchList.add(watch);
            }
        }
        activeWatchStack.push(activeWatchList);
        // Counted after notification, so receivers opened for this element also get its
        // startElement.
        int totalReceivers = activeReceiverStack.size();

        // Output the start of the element node to all the receivers for Watches that match the element,
        // including Watches that matched one of the ancestors of the element.
        for (int i = 0; i < totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            // A validation error is held back until the next receiver has seen startElement, so
            // the main pipeline stays balanced. If several occur, only the last is thrown.
            try {
                out.startElement(nameCode, typeCode, locationId, properties);
            } catch (ValidationException err) {
                ve = err;
            }
        }

        // For Watches that match this element, now output any namespace nodes that are defined on the current
        // element (including in namespaces added by this element)
        int newReceivers = receiverCountStack[elementStackTop - 1];
        // Receivers opened here sit at the top of the stack. They missed earlier namespace events,
        // so they are given every namespace still in scope. A watch whose activation gave no
        // receiver opened none.
        for (int i = totalReceivers - newReceivers; i < totalReceivers; i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            for (int k = 0; k < namespaceStackTop; k++) {
                out.namespace(namespaceStack[k], 0);
            }
        }

        // Output the start of the element node to the next receiver in the pipeline
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);

        if (ve != null) {
            throw ve;
        }
        lastLocationId = locationId;
    }

    /**
     * Returns true whenever the selection matches, even if activate supplies no receiver. The
     * watch is then still deactivated at the end of this element.
     */
    private boolean notifyWatch(Watch watch, int locationId)
             throws XPathException {
        int matchKind = watch.getSelection().matchesElement(elementStack, elementStackTop, watch.getOriginDepth());
        if (matchKind != 0) {
            // this watch is active for the target node
            Receiver out = watch.activate(locationId, matchKind);
            if (out != null) {
                out.open();
                activeReceiverStack.push(out);
                // The receiver is charged to the current element, so it is closed when that
                // element ends.
                receiverCountStack[elementStackTop - 1]++;
            }
            return true;

        }
        return false;
    }

    /**
     * Notify an attribute. Attributes are notified after the startElement event, and before any
     * children. The namespaces that are referenced by the name code or by the content of the attribute
     * need to be notified separately, by calling namespace().
     *
     * @param nameCode   an integer code identifying the name of the attribute node. This
     *                   code can be translated to a namespace URI, prefix, and local name
     *                   using the name pool
     * @param typeCode   an integer code identifying the type of the attribute.
     * @param value      the string value of the attribute
     * @param locationId an integer which can be interpreted using a LocationMap to return
     *                   information such as the name of the containing document and the line number of the
     *                   attribute node in that document
     * @param properties properties of the attribute
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties) throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.attribute(nameCode, typeCode, value, locationId, properties);
        }
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        lastLocationId = locationId;
    }

    /**
     * Notify a namespace. Namespaces are notified <b>after</b> the startElement
     * event, and before any children for the element. The namespaces that are
     * notified are those that for which an actual namespace node should appear:
     * that is namespaces used in respect of an element, and namespaces used in respect 
     * of an attribute. A namespace to be notified has a prefix and a namespace URI.
     * (For a no-namespace URI, the prefix is empty and so is the URI.)
     *
     */

    public void namespace(int namespaceCode, int properties) throws XPathException {
        // Must follow a startElement: at depth zero the index would be -1.
        namespaceCountStack[elementStackTop - 1]++;
        if (namespaceStackTop >= namespaceStack.length) {
            int[] grownNamespaces = new int[namespaceStackTop * 2];
            System.arraycopy(namespaceStack, 0, grownNamespaces, 0, namespaceStackTop);
            namespaceStack = grownNamespaces;
        }
        namespaceStack[namespaceStackTop++] = namespaceCode;
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.namespace(namespaceCode, properties);
        }
        nextReceiver.namespace(namespaceCode, properties);
    }

    /**
     * Notify character data.
     *
     * @param chars      The characters
     * @param locationId an integer which can be interpreted using a
     *                   {@link LocationProvider} to return information such as line number
     *                   and system ID. If no location information is available, the value
     *                   zero is supplied.
     * @param properties Bit significant value. The following bits are defined:
     *                   <dl>
     *                   <dt>DISABLE_ESCAPING</dt>   <dd>Disable escaping for this text node</dd>
     *                   <dt>USE_CDATA</dt>          <dd>Output as a CDATA section</dd>
     *                   </dl>
     * @throws net.sf.saxon.trans.XPathException
     *          for any failure
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.characters(chars, locationId, properties);
        }
        nextReceiver.characters(chars, locationId, properties);
        lastLocationId = locationId;
    }


    /**
     * End of element
     */

    public void endElement() throws XPathException {
        // Every receiver gets endElement before those opened at this level are closed, so each one
        // sees its own root element end.
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.endElement();
        }
        elementStackTop--;
        namespaceStackTop -= namespaceCountStack[elementStackTop];
        int drop = receiverCountStack[elementStackTop];
        receiverCountStack[elementStackTop] = 0;
        for (int i = 0; i < drop; i++) {
            Receiver out = (Receiver)activeReceiverStack.pop();
            out.close();
        }

        // Watches are deactivated after their receivers are closed, so a builder's tree is
        // complete when deactivate reads it.
        List activeWatchList = (List)activeWatchStack.pop();
        for (int i = 0; i < activeWatchList.size(); i++) {
            Watch watch = (Watch)activeWatchList.get(i);
            watch.deactivate(lastLocationId);
        }

        // remove any Watch that was created at the level that the element being closed was created at
        for (int i = 0; i < watchList.size(); i++) {
            Watch watch = (Watch)watchList.get(i);
            if (watch.getOriginDepth() == elementStackTop) {
                watch.close();
                watchList.remove(i--);
            }
        }

        nextReceiver.endElement();
    }

    /**
     * Notify a comment.
     *
     * @param chars      the content of the comment
     * @param locationId an integer which can be interpreted using a
     *                   {@link LocationProvider} to return information such as line number
     *                   and system ID. If no location information is available, the value
     *                   zero is supplied.
     * @throws net.sf.saxon.trans.XPathException
     *          for any failure
     */

    public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.comment(chars, locationId, properties);
        }
        nextReceiver.comment(chars, locationId, properties);
    }

    /**
     * Notify a processing instruction.
     *
     * @param target     the PI target name (NCName)
     * @param data       the content of the PI
     * @param locationId an integer which can be interpreted using a
     *                   {@link LocationProvider} to return information such as line number
     *                   and system ID. If no location information is available, the value
     *                   zero is supplied.
     * @throws net.sf.saxon.trans.XPathException
     *          for any failure
     */

    public void processingInstruction(String target, CharSequence data, int locationId, int properties)
            throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.processingInstruction(target, data, locationId, properties);
        }
        nextReceiver.processingInstruction(target, data, locationId, properties);
    }

    public void startContent() throws XPathException {
        for (int i = 0; i < activeReceiverStack.size(); i++) {
            Receiver out = (Receiver)activeReceiverStack.get(i);
            out.startContent();
        }
        nextReceiver.startContent();
    }

    public void addWatch(Watch watch) {
        watchList.add(watch);
        watch.setPipelineConfiguration(getPipelineConfiguration());
        watch.setNamespaceResolver(this);
        watch.setOriginDepth(elementStackTop);
    }

    /**
     * Get the URI for a prefix, using the in-scope namespace declarations. Implements the NamespaceResolver interface
     *
     */

    public String getURIForPrefix(String prefix, boolean useDefault) {

        NamePool pool = getNamePool();
        // When the default namespace is not wanted, the empty prefix always means no namespace.
        if (!useDefault && prefix.length() == 0) {
            return "";
        }
        int prefixCode = pool.getCodeForPrefix(prefix);
        if (prefixCode == -1) {
            return null;
        }
        // look through the in-scope namespaces working from most recent to least recent
        for (int i = namespaceStackTop - 1; i >= 0; i--) {
            if ((namespaceStack[i] >> 16) == prefixCode) {
                int uriCode = namespaceStack[i] & 0x0000ffff;
                if (uriCode == 0) {
                    // a URI code of zero undeclares the namespace
                    if (prefixCode == 0) {
                        return "";
                    }
                    return null;
                }
                return pool.getURIFromURICode((short)uriCode);
            }
        }
        // An undeclared default prefix means no namespace. Any other unknown prefix has no
        // binding.
        if (prefixCode == 0) {
            return "";
        }
        return null;

    }

    /**
     * Get an iterator over all the prefixes declared in this namespace context.
     */
    public Iterator iteratePrefixes() {
        NamePool pool = getNamePool();
        Set declaredPrefixes = new HashSet(5);
        IntHashSet undeclaredPrefixes = new IntHashSet(5);
        // Walking inner to outer, an undeclaration hides outer declarations of the same prefix.
        // Example: if an outer element declares p and an inner one undeclares it, p is not
        // returned.
        for (int i = namespaceStackTop - 1; i >= 0; i--) {
            int prefixCode = namespaceStack[i] >> 16;
            int uriCode = namespaceStack[i] & 0x0000ffff;
            if (uriCode == 0) {
                undeclaredPrefixes.add(prefixCode);
            } else {
                if (!undeclaredPrefixes.contains(prefixCode)) {
                    declaredPrefixes.add(pool.getPrefixFromNamespaceCode(namespaceStack[i]));
                }
            }
        }
        return declaredPrefixes.iterator();
    }


    /**
     * Empty list of watches
     */

    public static final List EMPTY_WATCH_LIST = Collections.EMPTY_LIST;


}
