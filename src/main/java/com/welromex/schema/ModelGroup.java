/*
 * Holds the ordered particles of a sequence, choice or all compositor and runs the compilation
 * passes over them. fixup resolves references; validate checks each particle and then applies the
 * Element Declarations Consistent rule across the flattened model; elaborate passes down to the
 * particles. getListOfParticles(true) produces the flattened view used by checkElements and
 * containsAll. That view drops particles that can never occur and splices in nested groups that
 * add no structure. serialize writes an element named by the subclass's compositor name.
 */
package com.welromex.schema;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A compositor (sequence, choice or all) holding a list of particles
 */

public abstract class ModelGroup extends SchemaStructure implements Term {

    /**
     * Insertion order is content-model order, and every pass walks the particles in this order.
     */
    protected List contentModel = new ArrayList(8);

    public void addParticle(Particle particle) {
        contentModel.add(particle);
    }

    public Iterator iterateParticles() {
        return contentModel.iterator();
    }

    /**
     * Test whether the content model contains an xs:all compositor
     */

    public boolean containsAll(boolean simplified) {
        // This base version looks only at nested model groups and never counts this group itself.
        Iterator iter = getListOfParticles(simplified).iterator();
        while (iter.hasNext()) {
            Object p = iter.next();
            if (p instanceof ModelGroupParticle && ((ModelGroupParticle)p).getGroup().containsAll(simplified)) {
                return true;
            }
        }
        return false;
    }

    public boolean isEmpty() {
        return contentModel.isEmpty();
    }

    public abstract boolean isEmptiable() throws UnresolvedReferenceException;

    /**
     * A group is pointless within its container if it has fewer than two particles, or if
     * it is the same kind of compositor as the container
     */

    public boolean isPointless(ModelGroup container) {
        // For example, a one-particle group is pointless anywhere, and a sequence directly inside
        // a sequence is pointless. An all inside an all is not. With a null container, only the
        // size test applies.
        return contentModel.size() < 2 ||
                (container != null && container.getClass() == getClass() && !(this instanceof AllModelGroup));
    }

    public abstract String getCompositorName();

    /**
     * Resolve the references in the particles of this group
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        boolean ok = true;
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            // Uses &= rather than && so every particle is fixed up and every error is reported,
            // even after the first failure.
            ok &= ((Particle)iter.next()).fixup(compiler);
        }
        return ok;
    }

    /**
     * Check the Element Declarations Consistent constraint: two particles with the same
     * element name must have the same type
     */

    protected boolean checkElements(IntHashMap map, SchemaCompiler compiler)
            throws SchemaException, UnresolvedReferenceException {
        boolean ok = true;
        // Element particles whose reference is unresolved have no declaration to compare, so the
        // loop skips them.
        Iterator iter = getListOfParticles(true).iterator();
        while (iter.hasNext()) {
            Particle p = (Particle)iter.next();
            if (p instanceof ElementParticle) {
                ElementParticle ep = (ElementParticle)p;
                if (!ep.isResolved()) {
                    continue;
                }
                ElementDecl decl = ep.getDeclaration();
                // The map is keyed by fingerprint and shared through the recursion, so a name in a
                // nested group is compared with the same name in outer groups.
                ElementDecl prev = (ElementDecl)map.get(ep.getFingerprint());
                if (prev == null) {
                    map.put(ep.getFingerprint(), decl);
                } else if (prev != decl) {
                    SchemaType t1 = prev.getType();
                    SchemaType t2 = decl.getType();
                    // Identical references, including both null, are consistent; otherwise both
                    // types must be present and isSameType must hold.
                    if (t1 != t2 && !(t1 != null && t2 != null && t1.isSameType(t2))) {
                        compiler.error("Two elements with the same name " +
                                Err.wrap(ep.getDisplayName(), Err.ELEMENT) +
                                " appear in the content model with different types", this);
                        ok = false;
                    }
                }
            } else if (p instanceof ModelGroupParticle) {
                ok &= ((ModelGroupParticle)p).getGroup().checkElements(map, compiler);
            }
        }
        return ok;
    }

    /**
     * Validate the particles of the group and check the consistency of element declarations
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        boolean ok = true;
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            ok &= ((Particle)iter.next()).validate(compiler);
        }
        // The consistency check runs only when every particle validated, so it never meets a
        // particle that failed validation.
        if (ok) {
            ok = checkElements(new IntHashMap(20), compiler);
        }
        return ok;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            ((Particle)iter.next()).elaborate(compiler);
        }
    }

    /**
     * Get the particles; if simplified, pointless groups nested within this one are replaced
     * by their contents, and particles with maxOccurs=0 are dropped
     */

    public List getListOfParticles(boolean simplified) {
        if (!simplified) {
            // Returns a fresh copy, so callers may modify the list without changing contentModel.
            List list = new ArrayList(contentModel.size() + 4);
            Iterator iter = iterateParticles();
            while (iter.hasNext()) {
                list.add(iter.next());
            }
            return list;
        }
        List result = new ArrayList(contentModel.size() + 4);
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            Particle p = (Particle)iter.next();
            // A particle with maxOccurs 0 can never occur, so it is left out of the simplified
            // view.
            if (p.getMaxOccurs() == 0) {
                continue;
            }
            // Only groups occurring exactly once are flattened; splicing in a repeated or optional
            // group would change which sequences are allowed.
            if (p instanceof ModelGroupParticle && p.getMinOccurs() == 1 && p.getMaxOccurs() == 1) {
                ModelGroup g = ((ModelGroupParticle)p).getGroup();
                if (g.isEmpty()) {
                    continue;
                }
                // All groups are never spliced in. For example, a sequence containing a and an
                // inner sequence of b and c simplifies to a, b, c. A two-particle choice inside a
                // sequence stays as it is.
                if (!(g instanceof AllModelGroup) && g.isPointless(this)) {
                    // The recursion is itself simplified, so chains of nested pointless groups
                    // collapse in one call.
                    result.addAll(g.getListOfParticles(true));
                    continue;
                }
            }
            result.add(p);
        }
        return result;
    }

    public List getSimplifiedContentModel() {
        return getListOfParticles(true);
    }

    /**
     * Write the group as an element named after its compositor, containing its particles
     */

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(getCompositorName());
        Iterator iter = iterateParticles();
        while (iter.hasNext()) {
            ((Particle)iter.next()).serializeParticle(serializer);
        }
        serializer.endElement();
    }

    public String toString() {
        return "xs:" + getCompositorName();
    }
}
