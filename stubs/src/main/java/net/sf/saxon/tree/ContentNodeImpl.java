/* Part of the engine stand-in: the shared base of the linked tree's text, comment and processing-instruction nodes. */
package net.sf.saxon.tree;

/**
 * A leaf node whose string value is the content it holds.
 */
abstract class ContentNodeImpl extends NodeImpl {

    String content;

    ContentNodeImpl(String content) {
        this.content = content;
    }

    public CharSequence getStringValueCS() {
        return content;
    }

    public void replaceStringValue(CharSequence stringValue) {
        content = stringValue.toString();
    }
}
