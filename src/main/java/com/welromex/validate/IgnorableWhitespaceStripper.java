/*
 * Drops whitespace-only text that sits directly inside an element whose type annotation is a user
 * complex type with neither mixed nor simple content. Every other event is passed on unchanged.
 * startElement pushes one flag per open element onto a growable boolean stack, endElement pops it,
 * and characters reads the flag of the innermost open element.
 */
package com.welromex.validate;

import com.welromex.schema.UserComplexType;

import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.value.Whitespace;

/**
 * Removes whitespace text nodes that the content model makes ignorable, that is, whitespace
 * in elements whose type has element-only content. It follows validation, so it decides from
 * the type annotation of each element.
 */

public class IgnorableWhitespaceStripper extends ProxyReceiver {

    /**
     * One flag per open element, indexed from the outermost; true means whitespace text directly
     * inside that element is dropped.
     */
    private boolean[] elementOnly = new boolean[20];
    private int top = 0;

    public IgnorableWhitespaceStripper() {
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // When the stack is full it doubles, for example from 20 to 40, keeping the flags already
        // pushed.
        if (top >= elementOnly.length) {
            boolean[] b = new boolean[top * 2];
            System.arraycopy(elementOnly, 0, b, 0, top);
            elementOnly = b;
        }
        // Annotations whose fingerprint is below 1024 are not looked up. Their type is null, so
        // their flag is false and their text is kept.
        SchemaType type = (typeCode & NamePool.FP_MASK) < 1024 ? null : getConfiguration().getSchemaType(typeCode & NamePool.FP_MASK);
        elementOnly[top++] = (type instanceof UserComplexType &&
                !((UserComplexType)type).isMixedContent() &&
                !((UserComplexType)type).isSimpleContent());
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    public void endElement() throws XPathException {
        top--;
        nextReceiver.endElement();
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        // top > 0 means text outside any element is always passed on; only the innermost element's
        // flag decides.
        if (top > 0 && elementOnly[top - 1] && Whitespace.isWhite(chars)) {
            return;
        }
        nextReceiver.characters(chars, locationId, properties);
    }
}
