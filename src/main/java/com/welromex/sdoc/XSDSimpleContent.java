package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
  * Schema element node representing an xs:simpleContent in a schema document
  */

public class XSDSimpleContent extends SchemaElement {

    /**
     * Hook to prepare all attributes for this node. Called once only, before validation,
     * for all nodes in a schema document, using a pre-order traversal of the document tree.
     * Copy all the attributes of the node to attribute fields in the node itself.
     * This method also establishes class bindings for the class of the node, and performs
     * any other initialisation required.
     *  @throws net.sf.saxon.type.SchemaException
     *         - but only for fatal errors and for rare non-recoverable
     * errors (e.g. underlying IO problems); normally, recoverable errors are reported
     * via the ErrorHandler.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id"};
        allowAttributes(atts, allowed);
        processId();
    }

    /**
     * Check that the content of the xs:simpleContent element is acceptable.
     *
     * @param compiler the SchemaCompiler - provides a service to get a list of existing
     * schema documents
     * @throws net.sf.saxon.type.SchemaException
     *         - but only for fatal errors and for rare non-recoverable
     * errors (e.g. underlying IO problems); normally, recoverable errors are reported
     * via the ErrorHandler.
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Walks the children through the state tables below. isFinalState decides whether the walk
        // may end where it stops.
        checkContentModel( stateTerms, stateTargets );
    }

    // Regular expression for simpleContent:
    //  (annotation?, (restriction|extension))

    private static final int[] state0terms =
            {StandardNames.XS_EXTENSION, StandardNames.XS_RESTRICTION, StandardNames.XS_ANNOTATION};
    /**
     * Targets run parallel to state0terms. Restriction or extension goes to state 1, annotation
     * goes to state 2. For example, annotation then extension: 0→2→1, accepted. Extension alone:
     * 0→1.
     */
    private static final int[] state0targets = {1, 1, 2};

    /**
     * State 1 accepts no further child, so a second restriction or extension is rejected.
     */
    private static final int[] state1terms = {};
    private static final int[] state1targets = {};

    /**
     * After an annotation, only restriction or extension may follow. A second annotation is not
     * allowed.
     */
    private static final int[] state2terms = {StandardNames.XS_EXTENSION, StandardNames.XS_RESTRICTION};
    private static final int[] state2targets = {1, 1};

    /**
     * The array index is the state number. Each terms array must have the same length as its
     * targets array.
     */
    private static final int[][] stateTerms = {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets = {state0targets, state1targets, state2targets};

    /**
     * Method to say whether the current state means the content model is complete.
     * @param state the state that has been reached.
     * @return true if it is OK to end the content of the compound element in this state,
     * false otherwise.
     */
    protected boolean isFinalState(int state) {
        // Only state 1 is final. Empty content ends in state 0 and an annotation alone ends in
        // state 2, and both are rejected.
        return (state == 1);
    }
}

// end of class XSDSimpleContent
