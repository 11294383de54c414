/* Part of the engine stand-in: the dynamic context in which an expression is evaluated. */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.regex.RegexIterator;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;

/**
 * The dynamic context: focus (current iterator), local variables, output destination.
 */
public interface XPathContext {

    Configuration getConfiguration();

    Controller getController();

    NamePool getNamePool();

    /** Create a new major context (with its own stack frame) */
    XPathContextMajor newContext();

    /** Create a new minor context, sharing the stack frame of this one */
    XPathContextMinor newMinorContext();

    /** Get the context item, or null if there is none */
    Item getContextItem();

    SequenceIterator getCurrentIterator();

    void setCurrentIterator(SequenceIterator iter);

    int getContextPosition() throws XPathException;

    int getLast() throws XPathException;

    /** Get the value of a local variable by slot number */
    ValueRepresentation evaluateLocalVariable(int slotnumber);

    /** Set the value of a local variable by slot number */
    void setLocalVariable(int slotnumber, ValueRepresentation value);

    SequenceReceiver getReceiver();

    void setReceiver(SequenceReceiver receiver);

    /** Record the expression that created this context (for diagnostics) */
    void setOrigin(Expression origin);

    RegexIterator getCurrentRegexIterator();

    void setCurrentRegexIterator(RegexIterator iter);

    StringCollator getDefaultCollation();
}
