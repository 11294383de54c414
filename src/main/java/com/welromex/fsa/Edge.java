/*
 * Represents one labelled transition of the content-model automaton, a term together with the
 * state it leads to. It also writes itself out for the schema model.
 */
package com.welromex.fsa;

import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;

import net.sf.saxon.trans.XPathException;

/**
 * A transition of the automaton, labelled by a term: an element declaration, a wildcard,
 * or the MaxOccursTerm that marks the exit taken when a counter reaches maxOccurs.
 */

public class Edge {

    private Term term;
    /**
     * Must be set before serialize is called, because the state number is read from it.
     */
    private AutomatonState targetState;

    public Edge() {
    }

    public void setTerm(Term term) {
        this.term = term;
    }

    public Term getTerm() {
        return term;
    }

    public void setTargetState(AutomatonState target) {
        targetState = target;
    }

    public AutomatonState getTargetState() {
        return targetState;
    }

    /**
     * Write the edge as an "edge" element with the term's id and the target state number
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {
        out.startElement("edge");
        // The term is referenced by the id the serializer assigns to it; the false flag is passed
        // through to getId unchanged.
        out.emitAttribute("term", out.getId(term, false));
        out.emitAttribute("to", targetState.getStateNumber() + "");
        out.endElement();
    }

    /**
     * The term labelling the transition taken on reaching maxOccurs
     */

    public static class MaxOccursTerm implements Term {

        /**
         * A single shared instance, so every maxOccurs transition carries the same term object.
         */
        private static MaxOccursTerm theInstance = new MaxOccursTerm();

        public static MaxOccursTerm getInstance() {
            return theInstance;
        }

        public String toString() {
            return "maxOccurs";
        }
    }
}
