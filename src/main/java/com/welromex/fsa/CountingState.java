package com.welromex.fsa;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.type.ValidationException;

/**
 * This State provides support for occurrence indicators of the form E{n, m},
 * using a counting automaton: it pairs a state of the underlying automaton
 * with the current number of occurrences.
 */

public class CountingState implements State
{

    /**
     * The underlying state is shared between counting states. Only the counter distinguishes them.
     */
    private AutomatonState automatonState;
    private int counter;


    /**
     * Constructor
     * @param as the state of the underlying automaton
     * @param startFrom the initial value of the counter
      */

    public CountingState(AutomatonState as, int startFrom) {
        automatonState = as;
        counter = startFrom;
    }

    /**
     * This method is called on every iteration. On reaching maxOccurs it takes the
     * max iteration exit if there is one; otherwise it returns a state with the
     * counter incremented. The Exception is thrown only if too many occurrences are
     * found.
     * @return the next state of the automaton
     */

    public State incrementCounter() throws ValidationException {
        int max = automatonState.getMaxOccurs();
        // Taking the max-th occurrence with a max transition leaves the counting state. With max =
        // 3 and counter = 2, the third occurrence moves to the max transition's target.
        if (max != -1 && counter+1 == max) {
            Edge maxTransition = automatonState.getMaxTransition();
            if (maxTransition != null) {
                return maxTransition.getTargetState();
            }
        } else if (max != -1 && counter == max) {
            ValidationException ve = new ValidationException(
                    "Too many occurrences of repeating element: found " +
                    (counter+1) + " occurrences but maxOccurs is " + max);
            ve.setConstraintReference(1, "cvc-particle", "2.2");
            throw ve;
        }
        // Returns a new state instead of mutating this one, so an earlier CountingState keeps its
        // count.
        return new CountingState(automatonState, counter+1);
    }

    /**
     * This method is called at the end of content to check that the minimum number
     * of occurrences has been reached. Throws an exception if not.
     */

    public void testMinimumReached() throws ValidationException {
        int min = automatonState.getMinOccurs();
        // With min = -1 (no counter), any counter of 0 or more passes.
        if (counter < min) {
            ValidationException ve = new ValidationException(
                    "Too few occurrences of repeating element: found " + counter +
                    " occurrences but minOccurs is " + min);
            ve.setConstraintReference(1, "cvc-particle", "2.1");
            throw ve;
        }
    }

    public Edge getTransition(int fingerprint, NamePool pool) {
        return automatonState.getTransition(fingerprint, pool);
    }

    /**
     * Determine if this is a final state
     * @return true if this is a final state
     */

    public boolean isFinalState() {
        // Finality needs both the underlying conditional flag and a counter of at least minOccurs.
        return automatonState.isConditionallyFinalState() && counter >= automatonState.getMinOccurs();
    }

    public AutomatonState getUnderlyingState() {
        return automatonState;
    }

    public CharSequence listAllowedElements() {
        return automatonState.listAllowedElements();
    }

    public Edge[] getWildcardEdges() {
        Edge[] baseEdges = automatonState.getWildcardEdges();
        // Below minOccurs, only wildcard edges that loop back into the repetition are offered, so
        // leaving early is not possible.
        if (counter < automatonState.getMinOccurs()) {
            int keep = 0;
            for (int i=0; i<baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() == automatonState) keep++;
            }
            if (keep == baseEdges.length) {
                // When nothing is filtered out, the underlying array itself is returned, shared
                // with the AutomatonState.
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j = 0;
            for (int i=0; i<baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() == automatonState) {
                    newEdges[j++] = baseEdges[i];
                }
            }
            return newEdges;
        } else if (automatonState.getMaxOccurs() != -1 && counter >= automatonState.getMaxOccurs()) {
            int keep = 0;
            for (int i=0; i<baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() != automatonState) keep++;
            }
            if (keep == baseEdges.length) {
                return baseEdges;
            }
            Edge[] newEdges = new Edge[keep];
            int j = 0;
            for (int i=0; i<baseEdges.length; i++) {
                if (baseEdges[i].getTargetState() != automatonState) {
                    newEdges[j++] = baseEdges[i];
                }
            }
            return newEdges;
        } else {
            return baseEdges;
        }
    }

    public Iterator getEdges() {
        Iterator baseEdges = automatonState.getEdges();
        List newEdges = new ArrayList();
        while (baseEdges.hasNext()) {
            Edge baseEdge = (Edge)baseEdges.next();
            if (baseEdge.getTargetState() == automatonState) {
                // A self-loop is listed when max is unbounded (-1), or bounded, below 1000, and
                // not yet reached, which matches getWildcardEdges.
                if (automatonState.getMaxOccurs() == -1 ||
                        (automatonState.getMaxOccurs() < 1000 &&
                        counter < automatonState.getMaxOccurs())) {
                    newEdges.add(baseEdge);
                }
            } else {
                // Exit edges appear only once minOccurs has been reached, which matches
                // getWildcardEdges.
                if (counter >= automatonState.getMinOccurs()) {
                    newEdges.add(baseEdge);
                }
            }
        }
        return newEdges.iterator();
    }

    /**
     * Override equality test: two counting states are equal if they share the same
     * underlying state and the same counter value.
     */

    public boolean equals(Object obj) {
        // Two instances with the same underlying state and the same count compare equal even
        // though incrementCounter creates new objects.
        return (obj instanceof CountingState) &&
                (((CountingState)obj).automatonState == automatonState) &&
                (((CountingState)obj).counter == counter);
    }

    public int hashCode() {
        return automatonState.hashCode() ^ counter;
    }



}
