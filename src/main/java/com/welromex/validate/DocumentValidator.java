/*
 * Checks the top level of a document as its events pass to the next receiver. startDocument arms
 * the check and resets the element count. startElement counts elements opened at depth zero and
 * rejects a second one. characters rejects non-whitespace text at depth zero, and endDocument
 * disarms the check. startElement and endElement share the depth counter, so every start must be
 * matched by an end.
 */
package com.welromex.validate;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * The first stage of the document validation pipeline. It checks the document-level content:
 * a document being validated must have exactly one element child and no text at the top level.
 */

public class DocumentValidator extends ProxyReceiver {

    /**
     * Number of open elements; zero means the next event is at the top level of the document.
     */
    private int depth = 0;
    private int topLevelElements = 0;
    private boolean inDocument = false;

    public DocumentValidator() {
    }

    public void startDocument(int properties) throws XPathException {
        inDocument = true;
        topLevelElements = 0;
        nextReceiver.startDocument(properties);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // The post-increment tests the depth before this element, so only top-level elements are
        // counted: a second root makes topLevelElements 2 and raises the error. Events outside
        // startDocument/endDocument are not counted, because inDocument is then false.
        if (depth++ == 0 && inDocument && ++topLevelElements > 1) {
            ValidationException ve = new ValidationException(
                    "A document being validated must have only one top-level element");
            ve.setConstraintReference(1, "cvc-elt", "1");
            throw ve;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        depth--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // Whitespace around the root element is allowed; only other text at depth zero is an
        // error.
        if (depth == 0 && inDocument && !Whitespace.isWhite(chars)) {
            throw new ValidationException("A document being validated must have no text outside the top-level element");
        }
        nextReceiver.characters(chars, locationId, properties);
    }

    public void endDocument() throws XPathException {
        inDocument = false;
        nextReceiver.endDocument();
    }
}
