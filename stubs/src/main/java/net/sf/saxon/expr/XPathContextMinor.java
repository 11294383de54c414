/* Part of the engine stand-in: a dynamic context sharing its parent's stack frame. */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * A context that changes only the focus or output of its parent; local variables are shared.
 */
public class XPathContextMinor implements XPathContext {

    protected Controller controller;
    protected Configuration config;
    protected StackFrame stackFrame = new StackFrame(4);
    protected SequenceIterator currentIterator;
    protected SequenceReceiver receiver;
    protected RegexIterator regexIterator;
    protected Expression origin;

    protected XPathContextMinor() {
    }

    /** Copy the state of another context into this one */
    protected void copyFrom(XPathContextMinor c) {
        controller = c.controller;
        config = c.config;
        stackFrame = c.stackFrame;
        currentIterator = c.currentIterator;
        receiver = c.receiver;
        regexIterator = c.regexIterator;
    }

    public Configuration getConfiguration() {
        return config;
    }

    public Controller getController() {
        return controller;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public XPathContextMajor newContext() {
        XPathContextMajor c = new XPathContextMajor();
        c.copyFrom(this);
        c.stackFrame = new StackFrame(4);
        return c;
    }

    public XPathContextMinor newMinorContext() {
        XPathContextMinor c = new XPathContextMinor();
        c.copyFrom(this);
        return c;
    }

    public Item getContextItem() {
        return currentIterator == null ? null : currentIterator.current();
    }

    public SequenceIterator getCurrentIterator() {
        return currentIterator;
    }

    public void setCurrentIterator(SequenceIterator iter) {
        currentIterator = iter;
    }

    public int getContextPosition() throws XPathException {
        if (currentIterator == null) {
            throw new XPathException("The context item is undefined", "XPDY0002");
        }
        return currentIterator.position();
    }

    public int getLast() throws XPathException {
        if (currentIterator == null) {
            throw new XPathException("The context item is undefined", "XPDY0002");
        }
        SequenceIterator another = currentIterator.getAnother();
        int n = 0;
        while (another.next() != null) {
            n++;
        }
        return n;
    }

    public ValueRepresentation evaluateLocalVariable(int slotnumber) {
        return stackFrame.get(slotnumber);
    }

    public void setLocalVariable(int slotnumber, ValueRepresentation value) {
        stackFrame.set(slotnumber, value);
    }

    public SequenceReceiver getReceiver() {
        return receiver;
    }

    public void setReceiver(SequenceReceiver receiver) {
        this.receiver = receiver;
    }

    public void setOrigin(Expression origin) {
        this.origin = origin;
    }

    public RegexIterator getCurrentRegexIterator() {
        return regexIterator;
    }

    public void setCurrentRegexIterator(RegexIterator iter) {
        regexIterator = iter;
    }

    public StringCollator getDefaultCollation() {
        // This stub always returns the codepoint collation, even when the query declares a default
        // collation, whereas Saxon takes the default from the controller.
        return CodepointCollator.getInstance();
    }
}
