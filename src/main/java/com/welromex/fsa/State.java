/*
 * Describes the read-only view of an automaton state that validation uses: finding the next edge
 * for an element name, listing the names allowed, and testing whether the state may end.
 */
package com.welromex.fsa;

import java.util.Iterator;

import net.sf.saxon.om.NamePool;

/**
 * A state of the content-model automaton used during validation.
 */

public interface State {

    /**
     * Get the edge to follow for an element name, or null if there is none
     */

    public Edge getTransition(int fingerprint, NamePool pool);

    /**
     * True when the content may end in this state.
     */
    public boolean isFinalState();

    /**
     * Get a message listing the elements allowed from this state
     */

    public CharSequence listAllowedElements();

    /**
     * The edges labelled by wildcards.
     */
    public Edge[] getWildcardEdges();

    /**
     * Iterate over the edges (Edge objects) leaving this state
     */

    public Iterator getEdges();
}
