/*
 * Holds the attribute uses and optional attribute wildcard declared in one attribute group or
 * complex type, plus by-name references to other attribute groups. The adders record local
 * content. fixup resolves each reference through PreparedSchema.validateReference and fixes up the
 * targets. validate checks local uses for duplicate names and recurses into resolved targets, and
 * elaborate and serialization then work from the merged list. getAttributeUses merges local uses
 * with those of resolved referenced groups and drops repeated fingerprints. The merged list is
 * cached in combinedUses only after validate succeeds, every adder clears that cache, and
 * fixupStatus and validationStatus make both passes run once and stop on cycles.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A named attribute group, or the set of attribute uses and the attribute wildcard of a
 * complex type. References to other attribute groups are expanded at fixup.
 */

public class AttributeGroupDecl extends SchemaStructure
        implements SchemaComponent, UserSchemaComponent, SerializableSchemaComponent {

    /**
     * Uses declared directly here, in the order added; the duplicate check in validate runs over
     * this list only.
     */
    private List localUses = new ArrayList(8);        // AttributeUse
    /**
     * These stay unresolved until fixup, unless redefine binds some of them earlier.
     */
    private List references = new ArrayList(2);       // ComponentReference to attribute groups
    private AttributeWildcard wildcard;
    /**
     * Cached result of getAttributeUses; only a successful validate sets it, and addAttributeUse
     * and addReference clear it to null.
     */
    private List combinedUses;
    private AttributeWildcard combinedWildcard;
    /**
     * 0 means not started, 2 in progress, 3 succeeded and 4 failed; validationStatus uses the same
     * values.
     */
    private int fixupStatus = 0;
    private int validationStatus = 0;

    public AttributeGroupDecl(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void addAttributeUse(AttributeUse use) {
        localUses.add(use);
        // Drops the cached merged list so the next getAttributeUses rebuilds it with this use
        // included.
        combinedUses = null;
    }

    /**
     * Add a reference to another attribute group, by name
     */

    public void addReference(int nameCode, SourceLocator locator) {
        ComponentReference ref = new ComponentReference(SymbolSpace.ATTRIBUTE_GROUP, nameCode, getConfiguration());
        ref.setLocator(locator);
        references.add(ref);
        combinedUses = null;
    }

    /**
     * Bind the references to this group's own name (in a redefinition) to the group it redefines
     */

    public void redefine(AttributeGroupDecl original) {
        // Only references whose fingerprint equals this group's own name are bound to the
        // redefined group; the others stay by name and are resolved at fixup. A null original
        // leaves every reference as it is.
        for (int i = 0; i < references.size(); i++) {
            ComponentReference ref = (ComponentReference)references.get(i);
            if (original != null && ref.getFingerprint() == getFingerprint()) {
                ref.setTarget(original);
            }
        }
    }

    public void setAttributeWildcard(AttributeWildcard wildcard) {
        this.wildcard = wildcard;
        combinedWildcard = null;
    }

    /**
     * Get the attribute uses: the local ones followed by those of the referenced groups
     */

    public List getAttributeUses() {
        // Before a successful validate the list is rebuilt on every call, so each caller receives
        // a fresh list; after it, the same cached list is returned.
        if (combinedUses == null) {
            List result = new ArrayList(localUses.size() + 4);
            // The fingerprint set removes repeated attribute names, with the first occurrence
            // winning. The visited list stops recursion through groups that reference each other
            // directly or indirectly.
            gatherUses(result, new IntHashSet(20), new ArrayList());
            return result;
        }
        return combinedUses;
    }

    /**
     * Works depth-first: the local uses of this group come first, then each resolved referenced
     * group in reference order. Example: if this group declares a and b and references a group
     * declaring b and c, the result is a, b, c, and the referenced b is skipped.
     */
    private void gatherUses(List result, IntHashSet seen, List visited) {
        if (visited.contains(this)) {
            return;
        }
        visited.add(this);
        for (int i = 0; i < localUses.size(); i++) {
            AttributeUse use = (AttributeUse)localUses.get(i);
            if (!seen.contains(use.getFingerprint())) {
                seen.add(use.getFingerprint());
                result.add(use);
            }
        }
        for (int i = 0; i < references.size(); i++) {
            ComponentReference ref = (ComponentReference)references.get(i);
            // Unresolved references are skipped here without a message; errors for them come from
            // fixup.
            if (ref.isResolved()) {
                ((AttributeGroupDecl)ref.getTarget()).gatherUses(result, seen, visited);
            }
        }
    }

    /**
     * Get the attribute wildcard (its own, else the first one of a referenced group), or null
     */

    public AttributeWildcard getAttributeWildcard() {
        // The group's own wildcard wins outright; wildcards of referenced groups are not combined
        // with it.
        if (combinedWildcard != null || wildcard != null) {
            return (combinedWildcard != null ? combinedWildcard : wildcard);
        }
        // Searches resolved references in order, recursively, and returns the first wildcard
        // found.
        for (int i = 0; i < references.size(); i++) {
            ComponentReference ref = (ComponentReference)references.get(i);
            if (ref.isResolved()) {
                AttributeWildcard w = ((AttributeGroupDecl)ref.getTarget()).getAttributeWildcard();
                if (w != null) {
                    return w;
                }
            }
        }
        return null;
    }

    /**
     * Get the wildcard declared directly in this group, or null
     */

    public AttributeWildcard getLocalAttributeWildcard() {
        return wildcard;
    }

    public List getLocalAttributeUses() {
        return localUses;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (fixupStatus != 0) {
            // A status of 2 means this group is reached again through a reference cycle; it counts
            // as success so the cycle ends. 3 returns true and 4 returns false.
            return fixupStatus != 4;
        }
        // Set before recursing so a cyclic reference back to this group returns at once.
        fixupStatus = 2;
        boolean ok = true;
        for (int i = 0; i < localUses.size(); i++) {
            // The &= keeps the loop going after a failure, so every use is fixed up and reports
            // its own errors.
            ok &= ((AttributeUse)localUses.get(i)).fixup(compiler);
        }
        for (int i = 0; i < references.size(); i++) {
            ComponentReference ref = (ComponentReference)references.get(i);
            // A null result means the reference could not be resolved; this method only records
            // the failure.
            AttributeGroupDecl g = (AttributeGroupDecl)PreparedSchema.validateReference(ref, compiler);
            if (g == null) {
                ok = false;
            } else {
                ok &= g.fixup(compiler);
            }
        }
        fixupStatus = (ok ? 3 : 4);
        return ok;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (validationStatus != 0) {
            return validationStatus != 4;
        }
        validationStatus = 2;
        boolean ok = true;
        // Built before the duplicate check, but stored as the cache only if everything validates.
        List uses = getAttributeUses();
        IntHashSet seen = new IntHashSet(20);
        // Duplicates are detected among local uses only; repeats that arrive through referenced
        // groups are dropped silently by gatherUses instead.
        for (int i = 0; i < localUses.size(); i++) {
            AttributeUse use = (AttributeUse)localUses.get(i);
            ok &= use.validate(compiler);
            if (seen.contains(use.getFingerprint())) {
                // A nameCode of -1 marks an anonymous owner, which this message calls a type.
                compiler.error("Duplicate attribute " + Err.wrap(use.getAttributeDecl().getDisplayName(), Err.ATTRIBUTE) +
                        " in " + (nameCode == -1 ? "type" : "attribute group " + getDisplayName()), use);
                ok = false;
            }
            seen.add(use.getFingerprint());
        }
        for (int i = 0; i < references.size(); i++) {
            ComponentReference ref = (ComponentReference)references.get(i);
            if (ref.isResolved()) {
                ok &= ((AttributeGroupDecl)ref.getTarget()).validate(compiler);
            }
        }
        if (ok) {
            combinedUses = uses;
        }
        validationStatus = (ok ? 3 : 4);
        return ok;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        // Works from the merged uses, so declarations reached through referenced groups are
        // elaborated too; unresolved uses are skipped.
        List uses = getAttributeUses();
        for (int i = 0; i < uses.size(); i++) {
            AttributeUse use = (AttributeUse)uses.get(i);
            if (use.isResolved()) {
                use.getAttributeDecl().elaborate(compiler);
            }
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeGroup");
        serializer.emitAttribute("id", serializer.getId(this, true));
        // An anonymous group, holding a complex type's attributes, is written without a name.
        if (nameCode != -1) {
            serializeName(serializer);
        }
        serializeContents(serializer);
        serializer.endElement();
    }

    /**
     * Write the attribute uses and the wildcard (used also for the attributes of complex types)
     */

    public void serializeContents(SchemaModelSerializer serializer) throws XPathException {
        // Writes the merged uses, so referenced groups appear already expanded in the output.
        List uses = getAttributeUses();
        for (int i = 0; i < uses.size(); i++) {
            ((AttributeUse)uses.get(i)).serialize(serializer);
        }
        AttributeWildcard w = getAttributeWildcard();
        if (w != null) {
            serializer.startElement("attributeWildcard");
            // The wildcard is written as a reference to the id of its Wildcard, not inline.
            serializer.emitAttribute("ref", serializer.getId(w.getWildcard(), false));
            serializer.endElement();
        }
    }
}
