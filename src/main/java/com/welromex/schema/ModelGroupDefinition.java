/*
 * Represents a named model group definition wrapping one model group. fixup and validate each run
 * at most once, tracked by status fields: 0 not started, 2 in progress, 3 succeeded, 4 failed. A
 * call that arrives while a pass is in progress returns true, which ends recursion through
 * references back to this definition. Before validating, validate searches for a cycle through
 * group references. If it finds one, it reports the cycle and replaces the group with an empty
 * sequence.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * A named model group (xs:group)
 */

public class ModelGroupDefinition extends SchemaStructure
        implements SchemaComponent, UserSchemaComponent, SerializableSchemaComponent {

    private ModelGroup group;
    private int fixupStatus = 0;
    private int validationStatus = 0;

    public ModelGroupDefinition(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public void setModelGroup(ModelGroup group) {
        this.group = group;
    }

    public ModelGroup getModelGroup() {
        return group;
    }

    public boolean isSameGroup(ModelGroupDefinition other) {
        return isSameDeclaration(other);
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (fixupStatus != 0) {
            // An in-progress status of 2 reports success, so only a finished failure returns
            // false.
            return fixupStatus != 4;
        }
        fixupStatus = 2;
        boolean ok = (group == null || group.fixup(compiler));
        fixupStatus = (ok ? 3 : 4);
        return ok;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (validationStatus != 0) {
            return validationStatus != 4;
        }
        validationStatus = 2;
        // The cycle search runs before the group is validated, because validating the group would
        // follow the same references.
        if (group != null && contains(group, new HashSet())) {
            compiler.error("The definition of model group " + getDisplayName() + " is circular", this);
            // The circular content is replaced by an empty sequence, so later walks over this
            // definition's group meet no cycle.
            group = new SequenceModelGroup();
            validationStatus = 4;
            return false;
        }
        boolean ok = (group == null || group.validate(compiler));
        validationStatus = (ok ? 3 : 4);
        return ok;
    }

    /**
     * Test whether a model group refers (directly or through other groups) to this definition
     */

    private boolean contains(ModelGroup g, Set visited) {
        for (Iterator iter = g.iterateParticles(); iter.hasNext();) {
            Object p = iter.next();
            if (p instanceof ModelGroupParticle) {
                ModelGroupParticle mgp = (ModelGroupParticle)p;
                // For example, with group A referring to B and B referring to A, validating A
                // walks into B's group and finds a particle whose target is A.
                if (mgp.isResolved() && mgp.getTarget() == this) {
                    return true;
                }
                ModelGroup inner = mgp.getGroup();
                // The visited set means each inner group is searched only once, so a cycle that
                // does not pass through this definition cannot make the search loop.
                if (visited.add(inner) && contains(inner, visited)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        if (group != null) {
            group.elaborate(compiler);
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("modelGroupDefinition");
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializeName(serializer);
        if (group != null) {
            group.serialize(serializer);
        }
        serializer.endElement();
    }
}
