/*
 * Serves as the base for content-model particles. It holds the occurrence bounds, with -1 for an
 * unbounded maxOccurs, and the fixup and validation status values that subclasses use to run each
 * pass once and to stop recursion. Because it extends ComponentReference, a particle can name its
 * term and be resolved like any other reference. computeParticleCardinality turns bounds into
 * StaticProperty flags. elaborate passes down to an element declaration or model group term, and
 * skips quietly when the reference is unresolved.
 */
package com.welromex.schema;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * One item of a content model, with minOccurs and maxOccurs (-1 = unbounded), wrapping a term:
 * an element declaration, a wildcard or a model group.
 */

public abstract class Particle extends ComponentReference {

    /**
     * Both bounds default to 1, which matches the XML Schema defaults for minOccurs and maxOccurs.
     */
    private int minOccurs = 1;
    private int maxOccurs = 1;
    private int fixupStatus = 0;       // 0 none, 2 in progress, 3 done, 4 failed
    private int validationStatus = 0;  // 2 in progress, 3 valid, 4 invalid, 5 deleted

    public Particle() {
    }

    public int getMinOccurs() {
        return minOccurs;
    }

    public void setMinOccurs(int minOccurs) {
        this.minOccurs = minOccurs;
    }

    public int getMaxOccurs() {
        return maxOccurs;
    }

    public void setMaxOccurs(int maxOccurs) {
        this.maxOccurs = maxOccurs;
    }

    public int getFixupStatus() {
        return fixupStatus;
    }

    public void setFixupStatus(int status) {
        fixupStatus = status;
    }

    public int getValidationStatus() {
        return validationStatus;
    }

    public void setValidationStatus(int status) {
        validationStatus = status;
    }

    /**
     * Compute the cardinality (StaticProperty bits ALLOWS_ZERO, ALLOWS_ONE and ALLOWS_MANY)
     * of a particle with the given minOccurs and maxOccurs
     */

    public static int computeParticleCardinality(int min, int max) {
        // For example, (0,1) gives ZERO and ONE; (1,-1) gives ONE and MANY; (2,5) gives ONE and
        // MANY; and (0,0) gives only ZERO.
        int c = 0;
        if (min == 0) {
            c |= StaticProperty.ALLOWS_ZERO;
        }
        if (max != 0) {
            c |= StaticProperty.ALLOWS_ONE;
        }
        if (max == -1 || max > 1) {
            c |= StaticProperty.ALLOWS_MANY;
        }
        return c;
    }

    public abstract boolean isEmptiable();

    public abstract boolean isPointless(ModelGroup container);

    public abstract Term getTerm();

    public abstract boolean fixup(SchemaCompiler compiler) throws SchemaException;

    public abstract boolean validate(SchemaCompiler compiler) throws SchemaException;

    public abstract void compile(SchemaCompiler compiler) throws SchemaException;

    public abstract SchemaType getElementParticleType(int fingerprint);

    public abstract int getElementParticleCardinality(int fingerprint);

    public abstract void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException;

    public abstract void serializeParticle(SchemaModelSerializer serializer) throws XPathException;

    /**
     * Complete the derived data of the particle's term (element declaration or model group)
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        Term term;
        try {
            term = getTerm();
        } catch (UnresolvedReferenceException e) {
            // An unresolved term has nothing to elaborate, so the method returns instead of
            // propagating the exception.
            return;
        }
        // Any other kind of term, such as a wildcard, gets no elaboration here.
        if (term instanceof ElementDecl) {
            ((ElementDecl)term).elaborate(compiler);
        } else if (term instanceof ModelGroup) {
            ((ModelGroup)term).elaborate(compiler);
        }
    }
}
