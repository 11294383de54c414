/* Part of the engine stand-in: writes the structure of an expression tree (explain output) as XML text. */
package net.sf.saxon.trace;

import java.util.Stack;

/**
 * Collects the explain() output of an expression tree as XML-like text.
 */
public class ExpressionPresenter {

    private StringBuffer out = new StringBuffer();
    private Stack names = new Stack();
    private boolean openTag = false;

    public ExpressionPresenter() {
    }

    private void closeTag() {
        if (openTag) {
            out.append(">");
            openTag = false;
        }
    }

    private void indent() {
        out.append('\n');
        for (int i = 0; i < names.size(); i++) {
            out.append("  ");
        }
    }

    /**
     * Start an element for an expression; returns the depth.
     */
    public int startElement(String name) {
        closeTag();
        indent();
        out.append('<').append(name);
        names.push(name);
        openTag = true;
        return names.size();
    }

    public void emitAttribute(String name, String value) {
        out.append(' ').append(name).append("=\"").append(value).append('"');
    }

    /**
     * End the current element; returns the remaining depth.
     */
    public int endElement() {
        String name = (String)names.pop();
        if (openTag) {
            out.append("/>");
            openTag = false;
        } else {
            indent();
            out.append("</").append(name).append('>');
        }
        return names.size();
    }

    public void startSubsidiaryElement(String name) {
        startElement(name);
    }

    public void endSubsidiaryElement() {
        endElement();
    }

    public String toString() {
        return out.toString();
    }
}
