package com.welromex.extra;

import com.welromex.schema.Selection;
import com.welromex.validate.Checker;

import net.sf.saxon.event.Receiver;
import net.sf.saxon.trans.XPathException;

/**
 * An AttributeCopier applies a Selection to filter attributes, copying only those that
 * match the selection through to a nominated following Receiver. Attributes are only
 * copied until startContent() is notified.
 */
public class AttributeCopier extends Checker {

    private Selection selection;
    private Receiver nextReceiver;
    /**
     * Cleared by startContent(). Once it is false, later attributes are dropped even if the
     * selection matches them.
     */
    private boolean active = true;

    public AttributeCopier(Selection selection, Receiver nextReceiver) {
        this.selection = selection;
        this.nextReceiver = nextReceiver;
    }

    /**
     * Notify the start of an attribute
     *
     * @param nameCode   identifies the name of the attribute
     * @param typeCode   identifies the type of the attribute
     * @param value      the string value of the attribute
     * @param locationId if non-null, identifies the location of the
     *                   attribute node
     * @param properties Bit-fields of properties used to identify
     *                   special attributes
     */
    public void attribute(int nameCode, int typeCode, /*@NotNull*/ CharSequence value, int locationId, int properties) throws XPathException {
        // Only attributes accepted by the selection are forwarded to nextReceiver.
        if (active && selection.matchesAttribute(nameCode)) {
            nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    /**
     * This ends the copying phase. Nothing resets active, so one instance copies the attributes of
     * a single start tag only.
     */
    public void startContent() throws XPathException {
        active = false;
    }

}
