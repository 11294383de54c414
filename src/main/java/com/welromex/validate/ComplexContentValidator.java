/*
 * Validates the children of an element whose type has element-only or mixed content. On each child
 * start tag it steps a compiled finite state machine. setSchemaType must be called first, because
 * it installs the type, annotation, attribute group and initial state. startElement follows the
 * edge for the child's name, checks repetition counts through CountingState and creates the
 * child's validator. characters checks text against the mixed flag, and endElement checks for a
 * final state and any fixed value.
 */
package com.welromex.validate;

import com.welromex.fsa.AutomatonState;
import com.welromex.fsa.CountingState;
import com.welromex.fsa.Edge;
import com.welromex.fsa.FiniteStateMachine;
import com.welromex.fsa.State;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.Wildcard;

import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
 * Validator for an element whose type has complex content: the child elements are checked
 * by walking the content model's finite state machine.
 */

public class ComplexContentValidator extends AttributeValidator {

    private UserComplexType type;
    private State state;
    private boolean mixed;
    /**
     * True when whitespace-only text in element-only content is dropped instead of forwarded;
     * startContent sets it.
     */
    private boolean ignoreIgnorable;
    /**
     * Set by any child start tag; it changes the end-of-content message and fails the fixed-value
     * check.
     */
    private boolean hasContent = false;
    /**
     * After a rejected child, endElement skips its final-state test, so the same content does not
     * produce a second error.
     */
    private boolean contentError = false;
    private FastStringBuffer text;    // the character content of an element with a fixed value

    public ComplexContentValidator() {
    }

    public SchemaType getSchemaType() {
        return type;
    }

    /**
     * Set the type (it may be replaced by a type named in xsi:type before content starts)
     */

    public void setSchemaType(UserComplexType type) {
        this.type = type;
        mixed = type.isMixedContent();
        setAnnotation(type.getFingerprint());
        setAttributeGroup(type.getCombinedAttributeGroup());
        FiniteStateMachine fsm = type.getFiniteStateMachine();
        if (fsm == null) {
            // A type without a compiled state machine cannot be validated here, so this is raised
            // as an illegal state and not as a validation error.
            throw new IllegalStateException("Content model of type " + type.getDescription() + " is not compiled");
        }
        state = enter(fsm.getInitialState());
    }

    protected ContentValidator getChildValidator() {
        // If the element has been marked invalid and no child validator is set, a fresh
        // AnyTypeValidator is returned, so the caller always gets a validator.
        if (isInvalid() && childValidator == null) {
            return new AnyTypeValidator();
        }
        return childValidator;
    }

    /**
     * Wrap a state that counts occurrences in a CountingState
     */

    private static State enter(AutomatonState as) {
        // A counting state is wrapped with a count of 0, because entering it this way has consumed
        // no element yet; other states are used as they are.
        return (as.requiresCounter() ? (State)new CountingState(as, 0) : as);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        hasContent = true;
        NamePool pool = getNamePool();
        int fp = nameCode & NamePool.FP_MASK;
        childValidator = null;
        // Under xsi:nil no transition is looked up, so any child element takes the error path.
        Edge edge = (nil ? null : state.getTransition(fp, pool));
        if (edge == null) {
            String message = (nil ? "No child elements are allowed in " + getContainingElementName() +
                    " when xsi:nil is true" :
                    "In content of " + getContainingElementName() + ": element " +
                    Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + " is not allowed here. " +
                    state.listAllowedElements());
            ValidationException ve = new ValidationException(message);
            ve.setConstraintReference(1, (nil ? "cvc-elt" : "cvc-complex-type"), (nil ? "3.2.1" : "2.4"));
            reportValidationError(ve, true, locationId);
            contentError = true;
            // The rejected child is still passed on, annotated as xs:anyType, with an
            // AnyTypeValidator handling its content.
            childValidator = new AnyTypeValidator();
            nextReceiver.startElement(nameCode, StandardNames.XS_ANY_TYPE, locationId, properties);
            return;
        }
        AutomatonState target = edge.getTargetState();
        // A loop means the edge leads back to the state being counted, so incrementCounter is
        // applied. Leaving a counting state for another state first calls testMinimumReached on
        // the one being left.
        boolean loop = state instanceof CountingState && ((CountingState)state).getUnderlyingState() == target;
        try {
            if (loop) {
                state = ((CountingState)state).incrementCounter();
                if (state instanceof AutomatonState) {
                    state = enter((AutomatonState)state);
                }
            } else if (state instanceof CountingState) {
                ((CountingState)state).testMinimumReached();
            }
        } catch (ValidationException ve) {
            // A count violation is reported with the child's name added, and processing carries on
            // with the new state.
            ValidationException err = new ValidationException("In content of " + getContainingElementName() +
                    ": " + ve.getMessage() + " (at element " + Err.wrap(pool.getDisplayName(nameCode), Err.ELEMENT) + ")");
            err.setConstraintReference(ve);
            reportValidationError(err, true, locationId);
        }
        if (!loop) {
            // A newly entered counted state starts at 1, because the child just seen is its first
            // occurrence; enter starts at 0 instead.
            state = (target.requiresCounter() ? (State)new CountingState(target, 1) : target);
        }
        int annotation;
        if (edge.getTerm() instanceof Wildcard) {
            annotation = processWildcardTerm((Wildcard)edge.getTerm(), nameCode, locationId);
        } else {
            ElementDecl decl = (ElementDecl)edge.getTerm();
            // When the child's name differs from the declaration on the edge, its own global
            // declaration is used if one exists.
            if (decl.getFingerprint() != fp) {
                // a member of the substitution group of the declared element
                ElementDecl actual = (ElementDecl)getConfiguration().getElementDeclaration(fp);
                if (actual != null) {
                    decl = actual;
                }
            }
            try {
                // Mode 0 is context-determined, so makeValidator uses the declaration found here
                // as given.
                childValidator = makeValidator(decl, nameCode, locationId, startTagBuffer, xsiType, 0,
                        getPipelineConfiguration(), getUnderlyingReceiver());
            } catch (ValidationException err) {
                reportValidationError(err, true, locationId);
                childValidator = new AnyTypeValidator();
            }
            // The child validator is told its element's name and location, so its messages name
            // the child.
            childValidator.setContainingElement(fp, locationId);
            annotation = childValidator.getAnnotation();
        }
        nextReceiver.startElement(nameCode, annotation, locationId, properties);
    }

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (mixed) {
            if (nil && !Whitespace.isWhite(chars)) {
                ValidationException ve = new ValidationException("No character content is allowed in " +
                        getContainingElementName() + " when xsi:nil is true");
                ve.setConstraintReference(1, "cvc-elt", "3.2.1");
                reportValidationError(ve, true, locationId);
            }
            // Text is collected only when the element declaration has a fixed value, for the
            // comparison in endElement.
            if (getElementDeclaration() != null && getElementDeclaration().getFixedValueLexicalForm() != null) {
                if (text == null) {
                    text = new FastStringBuffer(chars.length());
                }
                text.append(chars);
            }
            nextReceiver.characters(chars, locationId, properties);
        } else if (Whitespace.isWhite(chars)) {
            // Whitespace is always allowed in element-only content; it is forwarded unless
            // ignoreIgnorable is set.
            if (!ignoreIgnorable) {
                nextReceiver.characters(chars, locationId, properties);
            }
        } else {
            // Non-whitespace text in element-only content is reported and is not forwarded.
            ValidationException ve = new ValidationException("In content of " + getContainingElementName() +
                    ": the content model for the type " + type.getDescription() + " does not allow character content");
            ve.setConstraintReference(1, "cvc-complex-type", "2.3");
            reportValidationError(ve, true, locationId);
        }
    }

    public void startContent() throws XPathException {
        // Set before any character event arrives. Any non-zero stripping setting drops whitespace,
        // but never in mixed content.
        ignoreIgnorable = (getConfiguration().getStripsWhiteSpace() != 0) && !mixed;
        super.startContent();
    }

    public void endElement() throws XPathException {
        // Elements that are nil, or already have a content error, are exempt from the final-state
        // test.
        if (!nil && !contentError && !state.isFinalState()) {
            String detail;
            // For a counted state, the testMinimumReached message is used when it fails; otherwise
            // the list of allowed elements is shown.
            if (state instanceof CountingState) {
                try {
                    ((CountingState)state).testMinimumReached();
                    detail = state.listAllowedElements().toString();
                } catch (ValidationException e) {
                    detail = e.getMessage();
                }
            } else {
                detail = state.listAllowedElements().toString();
            }
            ValidationException ve = new ValidationException("In content of " + getContainingElementName() +
                    ": the content model does not allow the element to end here" +
                    (hasContent ? "" : " (it has no child elements)") + ". " + detail);
            ve.setConstraintReference(1, "cvc-complex-type", "2.4");
            reportValidationError(ve, true, getContainingElementLocationId());
        }
        String fixed = (nil || getElementDeclaration() == null ? null : getElementDeclaration().getFixedValueLexicalForm());
        // With a fixed value, any child element is a mismatch. Text is compared as a plain string,
        // and empty or absent text is not reported.
        if (fixed != null && (hasContent || (text != null && text.length() > 0 && !text.toString().equals(fixed)))) {
            ValidationException ve = new ValidationException("The content of " + getContainingElementName() +
                    " differs from the fixed value " + Err.wrap(fixed, Err.VALUE));
            ve.setConstraintReference(1, "cvc-elt", "5.2.2");
            reportValidationError(ve, true, getContainingElementLocationId());
        }
        nextReceiver.endElement();
    }
}
