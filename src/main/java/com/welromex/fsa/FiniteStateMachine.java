/*
 * Holds the states of one content-model automaton in creation order, together with its start
 * state. States receive numbers that are their positions in the list, which is why getState(n) and
 * getNumberOfStates agree with the number each state carries. Adding transitions is delegated to
 * the source state, which does the ambiguity check.
 */
package com.welromex.fsa;

import com.welromex.schema.Term;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.type.SchemaException;

/**
 * The automaton built from a complex type's content model. It creates, owns and numbers
 * the states.
 */

public class FiniteStateMachine {

    /**
     * Holds AutomatonState objects; a state's number is its index in this list.
     */
    private List states = new ArrayList();
    private AutomatonState initialState;

    public FiniteStateMachine() {
    }

    /**
     * Give a new state the next state number
     */

    void allocateStateNumber(AutomatonState state) {
        // The number is read before the add, so states are numbered 0, 1, 2 in the order they are
        // registered.
        state.stateNumber = states.size();
        states.add(state);
    }

    /**
     * Create a new state in this automaton
     */

    public AutomatonState makeState() {
        // The state is tied to this machine through its constructor.
        return new BasicState(this);
    }

    /**
     * Add a transition labelled by a term (an ElementDecl, a Wildcard, or Edge.MaxOccursTerm)
     * @throws SchemaException if the transition makes the content model ambiguous
     */

    public void addTransition(AutomatonState from, Term term, AutomatonState to) throws SchemaException {
        // Any ambiguity check and the SchemaException it may throw come from
        // AutomatonState.addEdge.
        from.addEdge(term, to);
    }

    public void setInitialState(AutomatonState state) {
        initialState = state;
    }

    public AutomatonState getInitialState() {
        return initialState;
    }

    public int getNumberOfStates() {
        return states.size();
    }

    public AutomatonState getState(int number) {
        return (AutomatonState)states.get(number);
    }

    /**
     * Display the automaton on the system error output (for debugging)
     */

    public void display() {
        if (initialState != null) {
            // A new map is passed on every call, so each display starts with nothing recorded as
            // seen.
            initialState.display(new HashMap());
        }
    }

    /**
     * The ordinary state of an automaton
     */

    private static class BasicState extends AutomatonState {
        BasicState(FiniteStateMachine fsm) {
            super(fsm);
        }
    }
}
