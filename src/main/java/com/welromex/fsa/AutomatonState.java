package com.welromex.fsa;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.Term;
import com.welromex.schema.Wildcard;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.MonoIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * A state within a finite state automaton. Transitions are labelled by element
 * declarations or wildcards; adding a transition that would make the content model
 * ambiguous is rejected.
 */

public abstract class AutomatonState implements State {

    /**
     * Package-private and not assigned anywhere in this class; getStateNumber, displayState and
     * serialize all report it.
     */
    int stateNumber;

    /**
     * The transitions labelled by element declarations. A single transition is held
     * directly; a few transitions are held in a list; beyond that they are held in a
     * hashtable whose key is the fingerprint.
     */
    private Object specificTransitions = null;
        // may be null, may be a single Transition, a List of Transitions, or an IntHashMap of Transitions

    /**
     * The transitions from this state labelled by namespace wildcards.
     */
    protected Edge[] wildcardEdges;


    /**
     * The transition taken when the number of loops around this state reaches maxOccurs.
     */
    private Edge maxTransition;

    /**
     * The final state flag is true if the state is a final state, or (where counting
     * is used) if it would be final once the counter has reached minOccurs.
     */

    private boolean isFinalState = false;

    /**
     * The minimum number of occurrences of this repetition
     */

    private int min = -1;

    /**
     * The maximum number of occurrences of this repetition
     */

    private int max = -1;

    /**
     * Zero-length, so one instance is shared by every state as the "no wildcards" value and as the
     * seed that addWildcardTransition grows from.
     */
    public final static Edge[] EMPTY_EDGE_ARRAY = new Edge[0];

    /**
     * Construct a new state within the supplied automaton
     */

    public AutomatonState(FiniteStateMachine autom) {
        // This runs before any subclass field initialisers, so the automaton receives the state
        // before a subclass has finished constructing it.
        autom.allocateStateNumber(this);
    }

    /**
     * Determine if this state is a final state. If minOccurs is 1 or more, the
     * test fails, since the counter may not yet have reached minOccurs.
     */

    public boolean isFinalState() {
        // The flag alone is not enough when counting. With min = 2 the flag can be set, but the
        // state is final only once a counter reaches 2, so this returns false. Both min = -1 (no
        // counter) and min = 0 pass.
        return isFinalState && min < 1;
    }

    /**
     * Determine if this is a "conditional" final state. This differs from isFinalState()
     * only in the case where counting is used: if minOccurs is 1 or more, then
     * isFinalState() is false, while isConditionallyFinalState() will be true, indicating
     * that the content model may finish here once the counter has reached minOccurs.
     */

    public boolean isConditionallyFinalState() {
        // Ignores min. CountingState combines this with its own counter to decide real finality.
        return isFinalState;
    }

    /**
     * Set the value of the "final state" flag for this state. The flag is set to indicate
     * that this is a final state, or that it is a state which satisfies the conditions for
     * finality
     * @param finality true if this is a (potential) final state
     */

    public void setFinalState(boolean finality) {
        isFinalState = finality;
    }

    /**
     * Get the state number allocated internally to this state
     */

    public int getStateNumber() {
        return stateNumber;
    }

    /**
     * Add a single specific edge to a state.
     * @param edge the edge, whose term must be an ElementDecl
     * @throws SchemaException if an ambiguity arises
     */

    public void addSpecificTransition(Edge edge) throws SchemaException {

        ElementDecl decl = (ElementDecl)edge.getTerm();
        int fingerprint = decl.getFingerprint();
        Edge oldEdge = getSpecificTransition(fingerprint);
        if (oldEdge != null) {
            // Adding the same declaration twice is a no-op. A different declaration that shares
            // the fingerprint is an ambiguity.
            if (oldEdge.getTerm()==decl) {
                // Already there
                return;
            }
            throw new SchemaException("Ambiguous content model, element " +
                                       Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                                       " appears more than once");
        }

        // check that the new edge is not consumed by a wildcard edge.
        if (wildcardEdges != null) {
            String uri = decl.getTargetNamespace();
            for (int i=0; i<wildcardEdges.length; i++) {
                Edge wedge = wildcardEdges[i];
                // Wildcards are matched by namespace only, so any wildcard that admits the
                // declaration's target namespace would compete with it.
                if (((Wildcard)wedge.getTerm()).matches(uri)) {
                    throw new SchemaException(
                            "Ambiguous content model, element " +
                            Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                            " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }

        // no problem: add the new edge

        if (specificTransitions==null) {
            // The ambiguity checks above have already passed, so a fingerprint is stored at most
            // once whichever shape is in use.
            specificTransitions = edge;
        } else if (specificTransitions instanceof Edge) {
            // change the representation to allow multiple transitions
            List list = new ArrayList(4);
            list.add(specificTransitions);
            list.add(edge);
            specificTransitions = list;
        } else if (specificTransitions instanceof List)  {
            // If the list gets large, change the representation to use a hashtable
            List list = (List)specificTransitions;
            // The list has reached 8 edges, so the new edge becomes the ninth entry of the map
            // rather than being added to the list.
            if (list.size() >= 8) {
                IntHashMap map = new IntHashMap(8);
                for (int i=0; i<list.size(); i++) {
                    Edge e = (Edge)list.get(i);
                    ElementDecl listedDecl = (ElementDecl)e.getTerm();
                    map.put(listedDecl.getFingerprint(), e);
                }
                // The new edge must be put in explicitly, because the loop above only copied the
                // edges already in the list.
                map.put(fingerprint, edge);
                specificTransitions = map;
            } else {
                list.add(edge);
            }
        } else {
            ((IntHashMap)specificTransitions).put(fingerprint, edge);
        }
    }

    /**
     * Add a wildcard transition.
     * @throws SchemaException if an ambiguity arises
     */

    public void addWildcardTransition(Edge edge) throws SchemaException {

        // The first wildcard has nothing to overlap with. Starting from the empty array lets the
        // append code below serve every case.
        if (wildcardEdges == null) {
            wildcardEdges = EMPTY_EDGE_ARRAY;
        } else {
            // check for ambiguity

            Wildcard thiscard = (Wildcard)edge.getTerm();
            for (int i=0; i<wildcardEdges.length; i++) {
                Edge e = wildcardEdges[i];
                if (thiscard.overlaps((Wildcard)e.getTerm())) {
                    throw new SchemaException(
                            "Ambiguous content model, there are two <xs:any> wildcards " +
                            "that match overlapping sets of namespaces");
                }
            }
        }

        // check that the new wildcard is not going to consume any specific edge

        Wildcard thiscard = (Wildcard)edge.getTerm();
        // This is the mirror of the wildcard check in addSpecificTransition, so the ambiguity is
        // caught whichever edge is added first.
        if (specificTransitions != null) {
            for (Iterator iter = iterateSpecificTransitions(); iter.hasNext();) {
                Edge e = (Edge)iter.next();
                if (thiscard.matches(((ElementDecl)e.getTerm()).getTargetNamespace())) {
                    throw new SchemaException(
                            "Ambiguous content model, element " +
                            Err.wrap(((ElementDecl)e.getTerm()).getDisplayName(), Err.ELEMENT) +
                            " appears in its own right, and also matches an <xs:any> wildcard");
                }
            }
        }
        // ok, add the new edge in a new, larger array
        Edge[] newEdges = new Edge[wildcardEdges.length + 1];
        // The array is replaced, never grown in place, so an array already returned by
        // getWildcardEdges is not altered by later additions.
        System.arraycopy(wildcardEdges, 0, newEdges, 0, wildcardEdges.length);
        newEdges[newEdges.length-1] = edge;
        wildcardEdges = newEdges;
    }


    /**
     * Notify the minimum and maximum number of occurrences. Any minOccurs value
     * other than -1 means that an internal counter is required; -1
     * indicates that a counter is not needed.
     */

    public void setLimits(int min, int max) {
        // -1 for min means no counter. -1 for max means unbounded, which serialize writes as
        // "unbounded".
        this.min = min;
        this.max = max;
    }

    /**
     * Get the minimum number of occurrences permitted
     * @return -1 if no limits have been set, otherwise the minOccurs value
     */

    int getMinOccurs() {
        return min;
    }

    /**
     * Get the maximum number of occurrences permitted
     * @return -1 if no maximum applies, otherwise the maxOccurs value
     */

    int getMaxOccurs() {
        return max;
    }

    /**
     * Determine if the state relies on an internal counter
     */

    public boolean requiresCounter() {
        return min != -1;
    }

    /**
     * Get the edge to follow for a given element name.
     * @return the Edge with the corresponding label, or null if there is none.
     */

    public Edge getTransition(int fingerprint, NamePool pool) {
        // first try with a specific element declaration

        Edge sedge = getSpecificTransition(fingerprint);
        // Specific declarations take precedence over wildcards. The ambiguity checks mean a
        // wildcard added through addWildcardTransition cannot also match the namespace of a
        // specific edge.
        if (sedge != null) return sedge;

        // failing that, try with a wildcard

        if (wildcardEdges != null) {
            String uri = pool.getURI(fingerprint);
            // Wildcards added through addWildcardTransition never overlap, so the first wildcard
            // that matches is the only one that does.
            for (int i=0; i<wildcardEdges.length; i++) {
                Edge wedge = wildcardEdges[i];
                if (((Wildcard)wedge.getTerm()).matches(uri)) {
                    return wedge;
                }
            }
        }

        return null;
    }

    /**
     * Get the specific (element declaration) edge for a given element fingerprint.
     * @param fingerprint identifies the transition
     * @return the matching edge, or null if there is none
     */

    private Edge getSpecificTransition(int fingerprint) {
        if (specificTransitions != null) {
            Edge edge;
            if (specificTransitions instanceof Edge) {
                edge = (Edge)specificTransitions;
                if (((ElementDecl)edge.getTerm()).getFingerprint()==fingerprint) {
                    return edge;
                }
                    // if false, drop through and return null
            } else if (specificTransitions instanceof List) {
                List list = (List)specificTransitions;
                for (int i=0; i<list.size(); i++) {
                    edge = (Edge)list.get(i);
                    if (((ElementDecl)edge.getTerm()).getFingerprint()==fingerprint) {
                        return edge;
                    }
                }
                    // no luck, return null
            } else {
                edge = (Edge)((IntHashMap)specificTransitions).get(fingerprint);
                if (edge != null) {
                    return edge;
                }
                    // no luck, return null
            }
        }
        return null;
    }

    /**
     * Get the edge corresponding to a given term
     * @param term the term for which the corresponding transition is required
     * @return the Edge leaving this state that has the supplied term
     */

    Edge getEdge(Term term) {
        if (term instanceof ElementDecl && specificTransitions != null) {
            Edge e = getSpecificTransition(((ElementDecl)term).getFingerprint());
            // Compared by identity, so a different declaration with the same fingerprint yields
            // null.
            if (e != null && e.getTerm() == term) {
                return e;
            } else {
                return null;
            }
        } else if (term instanceof Wildcard && wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                // Identity match on the Wildcard object, not a comparison of namespace sets.
                if (wildcardEdges[i].getTerm() == term) {
                    return wildcardEdges[i];
                }
            }
            return null;
        } else {
            return null;
        }
    }

    /**
     * Add a transition from this state to another state, labelled by a given term.
     * The term must be an ElementDecl, a Wildcard, or a MaxOccursTerm (which sets the
     * transition taken on reaching maxOccurs).
     * @param term the term that labels the edge
     * @param target the state that is the target of the edge
     * @throws IllegalArgumentException if the Term is of any other kind
     */

    void addEdge(Term term, AutomatonState target) throws SchemaException {
        Edge e = new Edge();
        e.setTerm(term);
        e.setTargetState(target);
        if (term instanceof ElementDecl) {
            addSpecificTransition(e);
        } else if (term instanceof Wildcard) {
            addWildcardTransition(e);
        } else if (term instanceof Edge.MaxOccursTerm) {
            // A MaxOccursTerm does not become an ordinary edge. It replaces any earlier max
            // transition and is excluded from getEdges.
            setMaxTransition(e);
        } else {
            // Only three kinds of term are routed above. Anything else is rejected with this
            // exception rather than being added.
            throw new IllegalArgumentException("Term must be an ElementDecl or Wildcard");
        }
    }

    /**
     * Construct a string containing a list of element names from the edges of this state
     */

    public CharSequence listAllowedElements() {
        List allowed = new ArrayList(10);
        getAllowedElements(allowed);
        if (allowed.isEmpty()) {
            // The empty list covers both no specific edges and no wildcards, so a state with no
            // outgoing edges gives this message.
            return "No further elements are allowed at this position";
        } else {
            // The capacity assumes about 30 characters per name. With 3 names, 90 characters are
            // reserved.
            StringBuffer sb = new StringBuffer(allowed.size() * 30);
            sb.append("Expected");
            // One name gives "Expected: a". Several give "Expected one of: a, b, c".
            if (allowed.size() > 1) {
                sb.append(" one of");
            }
            sb.append(": ");
            for (Iterator iter = allowed.iterator(); iter.hasNext();) {
                String s = (String)iter.next();
                sb.append(s);
                if (iter.hasNext()) {
                    sb.append(", ");
                }
            }
            return sb;
        }
    }

    /**
     * Get the names of the element declarations allowed by a given state. This retrieves the name
     * of the element declarations attached to the edges emanating from the given state. It does
     * not recurse to fill in the element names of declarations that can occur at some later point.
     * @param list this list is populated with the names of the allowed elements
     */

    private void getAllowedElements(List list) {
        if (specificTransitions != null) {
            for (Iterator iter = iterateSpecificTransitions(); iter.hasNext();) {
                Edge edge = (Edge)iter.next();
                ElementDecl decl = (ElementDecl)edge.getTerm();
                NamePool pool = decl.getConfiguration().getNamePool();
                // Clark names carry the namespace URI, so elements that share a local name stay
                // distinguishable in the message.
                String name = pool.getClarkName(decl.getFingerprint());
                list.add(name);
            }
        }
        if (wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                Wildcard w = (Wildcard)wildcardEdges[i].getTerm();
                list.add(w.toString());
            }
        }
    }

    /**
     * Get an iterator over the specific transitions
     */

    private Iterator iterateSpecificTransitions() {
        if (specificTransitions == null) {
            return Collections.EMPTY_LIST.iterator();
        } else if (specificTransitions instanceof Edge) {
            return new MonoIterator(specificTransitions);
        } else if (specificTransitions instanceof List) {
            return ((List)specificTransitions).iterator();
        } else {
            return ((IntHashMap)specificTransitions).valueIterator();
        }
    }

    /**
     * Get an array of the edges in this state whose term is a wildcard.
     * @return an array of Edges whose term is a Wildcard. If there are none,
     * return an empty array.

    */

    public Edge[] getWildcardEdges() {
        // Never returns null, so callers can loop without checking.
        return (wildcardEdges==null ? EMPTY_EDGE_ARRAY : wildcardEdges);
    }

    /**
     * Iterate over all the edges in this state
     * @return an iterator over the Edges from this state
     */

    public Iterator getEdges() {
        if (specificTransitions == null) {
            if (wildcardEdges == null) {
                return Collections.EMPTY_LIST.iterator();
            } else {
                // Wildcards only. The Arrays.asList view iterates the live array held at this
                // moment.
                return Arrays.asList(wildcardEdges).iterator();
            }
        } else {
            if (wildcardEdges == null) {
                return iterateSpecificTransitions();
            } else {
                // Specific edges are returned first, then wildcard edges.
                return new EdgeIterator(iterateSpecificTransitions(), Arrays.asList(wildcardEdges).iterator());
            }
        }
    }

    /**
     * Display the contents of the state on the system error output. For debugging
     * only. States reachable from this one that have not yet been displayed are
     * displayed recursively.
     */

    public void display(HashMap reached) {

        // An empty map means this is the outermost call of the recursion.
        if (reached.isEmpty()) {
            System.err.println("====== FINITE STATE MACHINE ======");
        }

        int sourceStateNr = reached.size();
        // The state's number is recorded before its edges are walked, so a self-loop or cycle
        // finds it in the map and stops the recursion.
        reached.put(this, new Integer(sourceStateNr));

        for (Iterator iter = getEdges(); iter.hasNext();) {
            Edge edge = (Edge)iter.next();
            String name;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl)edge.getTerm();
                NamePool pool = decl.getConfiguration().getNamePool();
                name = pool.getDisplayName(decl.getFingerprint());
            } else {
                // Every edge from getEdges is either an ElementDecl or a Wildcard, because max
                // transitions are kept apart.
                Wildcard wild = (Wildcard)edge.getTerm();
                name = wild.toString();
            }

            AutomatonState target = edge.getTargetState();

            Integer targetNr = (Integer)reached.get(target);
            if (targetNr == null) {
                // The target has not been recorded yet. When its own display call runs, it will
                // receive exactly reached.size() as its number. With 3 states recorded, the target
                // becomes 3.
                targetNr = new Integer(reached.size());
                System.err.println(sourceStateNr + " " + name + " -> " + targetNr + finalMarker(target));
                target.display(reached);
            } else {
                System.err.println(sourceStateNr + " " + name + " -> " + targetNr + finalMarker(target));
            }
        }
    }

    private static String finalMarker(AutomatonState target) {
        String finalS = "";
        if (target.isFinalState()) {
            // "(F)" marks a state that is final outright. "(F?)" marks one that is final only once
            // the counter reaches minOccurs.
            finalS = "(F)";
        } else if (target.isConditionallyFinalState()) {
            finalS = "(F?)";
        }
        return finalS;
    }

    public void displayState() {
        System.err.println("State " + stateNumber + finalMarker(this));
        displayLambdaTransitions();
        for (Iterator iter = getEdges(); iter.hasNext();) {
            Edge edge = (Edge)iter.next();
            String name;
            if (edge.getTerm() instanceof ElementDecl) {
                ElementDecl decl = (ElementDecl)edge.getTerm();
                NamePool pool = decl.getConfiguration().getNamePool();
                name = pool.getDisplayName(decl.getFingerprint());
            } else {
                Wildcard wild = (Wildcard)edge.getTerm();
                name = wild.toString();
            }
            AutomatonState target = edge.getTargetState();
            String limits = "";
            // Limits are shown only on self-loop edges, which are the repetition the counter
            // governs.
            if (requiresCounter() && target == this) {
                limits = " (min=" + getMinOccurs() + ", max=" + getMaxOccurs() + ")";
            }
            System.err.println("    " + name + limits + " -> " + target.stateNumber + finalMarker(target));
        }
        if (maxTransition != null) {
            AutomatonState target = maxTransition.getTargetState();
            System.err.println("    onMax -> " + target.getStateNumber() + finalMarker(target));
        }
    }

    /**
     * Prints nothing at this level. displayState calls it before listing the edges.
     */
    public void displayLambdaTransitions() { }

    /**
     * Set the target transition to be taken on reaching maxOccur successive iterations.
     * @param maxTransition the edge describing the transition.
     */

    public void setMaxTransition(Edge maxTransition) {
        this.maxTransition = maxTransition;
    }

    /**
     * Get the target transition to be taken on reaching maxOccur successive iterations.
     * @return the edge describing the transition.
     */

    public Edge getMaxTransition() {
        return maxTransition;
    }

    private static class EdgeIterator implements Iterator {
        Iterator[] iter;
        int which;

        public EdgeIterator(Iterator specific, Iterator wildcard) {
            iter = new Iterator[2];
            iter[0] = specific;
            iter[1] = wildcard;
            which = 0;
        }

        public boolean hasNext() {
            while (true) {
                // Moves on to the wildcard iterator once the specific one is exhausted. next()
                // reads iter[which] directly, so hasNext() must be called first to switch over.
                if (iter[which].hasNext()) {
                    return true;
                }
                which++;
                if (which >= iter.length) {
                    return false;
                }
            }
        }

        public Object next() {
            return iter[which].next();
        }

        public void remove() {
            throw new UnsupportedOperationException("remove() not supported on EdgeIterator");
        }
    }

    /**
     * Serialize the contents of a state to a SchemaModelSerializer
     * @param out the SchemaModelSerializer to which the contents are completely written
     * @throws XPathException if any XPath errors occur
     */

    public void serialize(SchemaModelSerializer out) throws XPathException {

        out.startElement("state");
        out.emitAttribute("nr", stateNumber + "");
        // Writes the raw flag, which is the conditional finality, so the minOccurs attribute must
        // accompany it to reconstruct isFinalState().
        if (isFinalState) {
            out.emitAttribute("final", "true");
        }
        if (requiresCounter()) {
            out.emitAttribute("minOccurs", "" + getMinOccurs());
            out.emitAttribute("maxOccurs", ((getMaxOccurs()==-1) ? "unbounded" : "" + getMaxOccurs()));
            if (maxTransition != null) {
                // Emitted only alongside the counter attributes. A max transition on a state
                // without a counter is not serialized.
                out.emitAttribute("afterMax",
                        maxTransition.getTargetState().getStateNumber() + "");
            }
        }

        // Specific edges are written before wildcard edges. Within the specific edges, a map gives
        // hash order, not insertion order.
        Iterator iter = iterateSpecificTransitions();
        while (iter.hasNext()) {
            Edge edge = (Edge) iter.next();
            edge.serialize(out);
        }

        if (wildcardEdges != null) {
            for (int i=0; i<wildcardEdges.length; i++) {
                Edge edge = wildcardEdges[i];
                edge.serialize(out);
            }
        }
        out.endElement();
    }
}
