/* Part of the engine stand-in: a dynamic context with its own stack frame. */
package net.sf.saxon.expr;

import java.util.Properties;

import javax.xml.transform.Result;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * A major context: a new stack frame for local variables, as made for a query body or function call.
 */
public class XPathContextMajor extends XPathContextMinor {

    XPathContextMajor() {
    }

    /** Make the initial context of a run */
    public XPathContextMajor(Controller controller) {
        this.controller = controller;
        this.config = controller.getConfiguration();
    }

    /** Make a context with no controller, with a given context item (may be null) */
    public XPathContextMajor(Item item, Configuration config) {
        this.config = config;
        if (item != null) {
            SingletonIterator single = SingletonIterator.makeIterator(item);
            single.next();
            currentIterator = single;
        }
    }

    /** Make a new stack frame with room for the variables of the slot manager */
    public void openStackFrame(SlotManager map) {
        openStackFrame(map == null ? 0 : map.getNumberOfVariables());
    }

    public void openStackFrame(int numberOfVariables) {
        stackFrame = new StackFrame(numberOfVariables);
    }

    /**
     * Send the output of this context to a new destination, serialized with the given properties.
     */
    public void changeOutputDestination(Properties props, Result result, boolean isFinal,
                                        int hostLanguage, int validation, SchemaType schemaType)
            throws XPathException {
        // The isFinal, validation and schemaType arguments are ignored in this stub, whereas Saxon
        // uses validation and schemaType to validate what is written to the new destination.
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setHostLanguage(hostLanguage);
        Receiver r = config.getSerializerFactory().getReceiver(result, pipe, props);
        // items are appended as events, adjacent atomic values separated by a space
        receiver = new TreeReceiver(r);
        receiver.setPipelineConfiguration(pipe);
    }
}
