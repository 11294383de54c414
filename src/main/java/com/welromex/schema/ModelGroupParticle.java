/*
 * Represents a particle whose term is a model group, held either directly or through a reference
 * to a named group definition; getGroup hides the difference. fixup resolves the reference and
 * then fixes up the group. validate resolves late if needed, checks minOccurs against maxOccurs
 * and validates the group; both passes use the status values kept in Particle so each runs once.
 * compile, elaborate and the element queries delegate to the group's particles.
 * getElementParticleCardinality combines the particles' cardinalities according to the compositor
 * and this particle's bounds.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A particle whose term is a model group: either a group held directly (a sequence, choice
 * or all within a complex type), or a reference to a named model group (xs:group ref).
 */

public class ModelGroupParticle extends Particle implements UserSchemaComponent {

    private ModelGroup group;

    public ModelGroupParticle(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        // A reference built with this constructor is looked up among named model groups.
        symbolSpace = SymbolSpace.GROUP;
    }

    public ModelGroupParticle(ModelGroup group, SchemaAwareConfiguration config) {
        // The group itself serves as the source locator for a particle that holds its group
        // directly.
        this(config, group);
        this.group = group;
    }

    public void setGroup(ModelGroup group) {
        this.group = group;
    }

    /**
     * Get the model group: the one held directly, else that of the referenced group definition
     * @throws UnresolvedReferenceException if the named group has not been resolved
     */

    public ModelGroup getGroup() throws UnresolvedReferenceException {
        if (group != null) {
            return group;
        }
        // With no group held directly, the group comes from the resolved target definition.
        return ((ModelGroupDefinition)getTarget()).getModelGroup();
    }

    public boolean isEmptiable() {
        // minOccurs 0 makes the particle emptiable whatever the group contains.
        return getMinOccurs() == 0 || getGroup().isEmptiable();
    }

    public boolean isPointless(ModelGroup container) {
        // A particle that never occurs, or whose group is empty, is pointless; one occurring
        // exactly once is pointless when its group is.
        return getMaxOccurs() == 0 || getGroup().isEmpty() ||
                (getMinOccurs() == 1 && getMaxOccurs() == 1 && getGroup().isPointless(container));
    }

    public Term getTerm() {
        return getGroup();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (getFixupStatus() != 0) {
            return getFixupStatus() != 4;
        }
        setFixupStatus(2);
        // Only a reference needs resolving; a group held directly goes straight to its own fixup.
        if (group == null) {
            ModelGroupDefinition def = (ModelGroupDefinition)PreparedSchema.validateReference(this, compiler);
            if (def == null) {
                setFixupStatus(4);
                return false;
            }
        }
        boolean ok = getGroup().fixup(compiler);
        setFixupStatus(ok ? 3 : 4);
        return ok;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch (getValidationStatus()) {
            // An in-progress status of 2 counts as valid, so recursion back into this particle
            // through its group ends.
            case 2: case 3:
                return true;
            // Status 5 marks a reference to an undeclared group, and status 4 marks a failed
            // check; both return false again without repeating the error.
            case 4: case 5:
                return false;
            default:
                // A reference left unresolved by fixup gets one more resolution attempt here
                // before it is reported.
                if (group == null && !isResolved()) {
                    tryToResolve(compiler);
                    if (!isResolved()) {
                        compiler.error("Model group " +
                                getConfiguration().getNamePool().getDisplayName(nameCode) +
                                " is referenced, but has not been declared", this);
                        setValidationStatus(5);
                        return false;
                    }
                }
                setValidationStatus(2);
                // Unbounded (-1) is excluded from the comparison: minOccurs 3 with maxOccurs 2 is
                // an error, while minOccurs 3 with -1 is allowed.
                if (getMaxOccurs() != -1 && getMinOccurs() > getMaxOccurs()) {
                    compiler.error("maxOccurs must not be less than minOccurs", this);
                    setValidationStatus(4);
                    return false;
                }
                boolean ok = getGroup().validate(compiler);
                setValidationStatus(ok ? 3 : 4);
                return ok;
        }
    }

    public void compile(SchemaCompiler compiler) throws SchemaException {
        Iterator iter = getGroup().iterateParticles();
        while (iter.hasNext()) {
            ((Particle)iter.next()).compile(compiler);
        }
    }

    /**
     * Returns the first non-null type found among the particles, in content-model order.
     */
    public SchemaType getElementParticleType(int fingerprint) {
        Iterator iter = getGroup().iterateParticles();
        while (iter.hasNext()) {
            SchemaType t = ((Particle)iter.next()).getElementParticleType(fingerprint);
            if (t != null) {
                return t;
            }
        }
        return null;
    }

    /**
     * The cardinality of the elements with a given name within this particle
     */

    public int getElementParticleCardinality(int fingerprint) {
        ModelGroup g = getGroup();
        boolean choice = g instanceof ChoiceModelGroup;
        int result = 0;
        int matches = 0;
        int branches = 0;
        Iterator iter = g.iterateParticles();
        while (iter.hasNext()) {
            int c = ((Particle)iter.next()).getElementParticleCardinality(fingerprint);
            branches++;
            // Particles that cannot hold the name are skipped for the result but still counted in
            // branches.
            if ((c & StaticProperty.ALLOWS_ONE_OR_MORE) != 0) {
                matches++;
                if (choice) {
                    // In a choice, the branches are alternatives, so their cardinalities are
                    // merged with OR.
                    result |= c;
                } else if (matches == 1) {
                    result = c;
                } else {
                    // A second match in a sequence or all means the name can occur more than once.
                    // MANY is forced, and ZERO survives only if every match allowed zero. For a
                    // sequence of a?, b, a, the result for a is one or more.
                    result = (result & c & StaticProperty.ALLOWS_ZERO) | StaticProperty.ALLOWS_ONE_OR_MORE;
                }
            }
        }
        if (matches == 0) {
            return StaticProperty.EMPTY;
        }
        // If some branch of a choice lacks the name, taking that branch yields none. For example,
        // a choice of a or b allows zero a elements.
        if (choice && matches < branches) {
            result |= StaticProperty.ALLOWS_ZERO;
        }
        // The particle's own bounds widen the group's result: a sequence of a and b with minOccurs
        // 0 and maxOccurs -1 gives a the flags ZERO, ONE and MANY.
        if (getMinOccurs() == 0) {
            result |= StaticProperty.ALLOWS_ZERO;
        }
        if (getMaxOccurs() == -1 || getMaxOccurs() > 1) {
            result |= StaticProperty.ALLOWS_MANY;
        }
        return result;
    }

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        Iterator iter = getGroup().iterateParticles();
        while (iter.hasNext()) {
            ((Particle)iter.next()).gatherAllPermittedElements(result, ignoreWildcards);
        }
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        getGroup().elaborate(compiler);
    }

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs (-1) is written as "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs() < 0 ? "unbounded" : ("" + getMaxOccurs()));
        getGroup().serialize(serializer);
        serializer.endElement();
    }

    public String toString() {
        return "ModelGroupParticle " + (group == null ? "ref" : group.toString());
    }
}
