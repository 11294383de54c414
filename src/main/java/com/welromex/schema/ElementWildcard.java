package com.welromex.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A particle corresponding to an <xs:any> wildcard
 */

public class ElementWildcard extends Particle {

    // Implementation notes.
    // This class is a lightweight particle that acts a wrapper combining multiplicity
    // information with an underlying wildcard.


    private Wildcard wildcard;

    /**
     * Create the particle with a new default wildcard
     */

    public ElementWildcard() {
        // A default Wildcard is created so that getTerm has a term without a later call to
        // setWildcard.
        wildcard = new Wildcard();
    }

    public ElementWildcard(Wildcard wc) {
        wildcard = wc;
    }

    public void setWildcard(Wildcard wildcard) {
        this.wildcard = wildcard;
    }

    public Wildcard getWildcard() {
        return wildcard;
    }

    /**
     * Determine whether this particle can match the empty sequence
     *
     * @return true if this particle is emptiable, that is, if minOccurs is zero
     */

    public boolean isEmptiable() {
        return (getMinOccurs() == 0);
    }

    /**
     * Determine whether this particle is pointless. This means that the effect of the
     * particle on an instance would be no different if it were absent
     *
     * @param container the particle within which this has to be pointless
     * @return true if this particle is pointless
     */

    public boolean isPointless(ModelGroup container) {
        return false;
    }

    /**
     * Get the Term corresponding to this Particle
     *
     * @return the term
     */

    public Term getTerm() {
        return wildcard;
    }

    /**
     * Perform fixup, removing references to global named schema components (elements etc) and replacing them with
     * the referenced objects
     *
     * @param compiler the schema compiler
     * @return true if the fixup actually did any fixup at all
     * @throws net.sf.saxon.type.SchemaException
     *          if an invalid schema is detected
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // nothing to fix up: mark fixup as done
        setFixupStatus(3);
        return true;
    }

    /**
     * Compiling a wildcard particle requires no action
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Get the schema type of the nodes matching a given wildcard.
     *
     * @param fingerprint the name of the node
     * @return the type of elements that can appear in this position if the fingerprint
     * matches the wildcard; null otherwise. For a "skip" wildcard,
     * always return {xs:anyType}; for a "lax" wildcard, return {xs:anyType} unless a
     * declaration for the element can be found in the schema.
     */

    public SchemaType getElementParticleType(int fingerprint) {

        NamePool pool = getConfiguration().getNamePool();
        String uri = pool.getURI(fingerprint);
        // Only the namespace URI of the name is tested; the local name plays no part in the match.
        if (wildcard.matches(uri)) {
            // Any processContents value other than skip or strict falls through to the lax branch.
            if (wildcard.getProcessContents().equals("skip")) {
                return AnyType.getInstance();
            } else if (wildcard.getProcessContents().equals("strict")) {
                // Under strict processing, a name with no global declaration is not permitted, so
                // null is returned, the same as for a namespace that does not match.
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    return null;
                }
                try {
                    return decl.getType();
                } catch (UnresolvedReferenceException e) {
                    // should already have been validated successfully
                    throw new IllegalStateException(e.getMessage());
                }
            } else {
                // process contents should be lax: if we can't find the declaration, accept it anyway
                ElementDecl decl = getConfiguration().getSuperSchema().getElementDecl(fingerprint);
                if (decl == null) {
                    return AnyType.getInstance();
                }
                try {
                    return decl.getType();
                } catch (UnresolvedReferenceException e) {
                    // should already have been validated successfully
                    throw new IllegalStateException(e.getMessage());
                }
            }
        } else {
            return null;
        }
    }

    /**
     * Determine the cardinality of a ElementWildcard with a particular name.
     */

    public int getElementParticleCardinality(int fingerprint) {
        NamePool pool = getConfiguration().getNamePool();
        String uri = pool.getURI(fingerprint);
        if (wildcard.matches(uri)) {
            // A matching name takes the wildcard particle's minOccurs and maxOccurs, whatever the
            // local name.
            return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        } else {
            return StaticProperty.ALLOWS_ZERO;
        }
    }

    /**
     * Gather the names of all elements that can appear directly within this particle
     *
     * @param result a set into which the (fingerprints of) the names of all the elements
     * that can appear in this position are added.
     * An entry of -1 (minus one) indicates that wildcard matches are allowed.
     * If {@code ignoreWildcards} is true, no such entry is added.
     * @param ignoreWildcards set true if wildcard matches are to be ignored
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        if (!ignoreWildcards) {
            // Callers reading the set must treat -1 as the wildcard marker, not as the fingerprint
            // of a name.
            result.add(-1);  // this value represents "wildcard matches are allowed"
        }
    }

    /**
     * Perform validation of a particle in the schema.
     *
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if invalidities are found in the schema
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Only the wildcard is checked; this particle's minOccurs and maxOccurs are not examined
        // here.
        return wildcard.validate(compiler);
    }


    /**
     * Serialize the particle as an elementWildcard element
     *
     * @param serializer the schema serializer
     * @throws net.sf.saxon.trans.XPathException
     *
     */

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        // The ref attribute points at the wildcard's id, not the particle's, so particles that
        // share a Wildcard share one ref.
        String id = serializer.getId(wildcard, false);
        serializer.startElement("elementWildcard");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        serializer.emitAttribute("maxOccurs", getMaxOccurs()<0 ? "unbounded" : ("" + getMaxOccurs()));
        serializer.emitAttribute("ref", id);
        serializer.endElement();
    }


}
