/*
 * Turns an xs:group into a ModelGroupDefinition when it is top level, or otherwise into a
 * ModelGroupParticle that names one through @ref. prepareAttributes fills exactly one of the two
 * fields. validate uses a null groupDecl to choose the reference content model. For a definition,
 * validate first takes the model group from the compositor child and then checks the child order
 * with the state tables below.
 */
package com.welromex.sdoc;

import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.ModelGroupParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:group in a schema document: a named model group
 * definition (a child of xs:schema or xs:redefine), or a reference to one within a content model
 */

public class XSDGroup extends SchemaElement {

    private ModelGroupDefinition groupDecl;
    private ModelGroupParticle particle;

    public XSDGroup() {}

    /**
     * Read the name and create the model group definition, or read the ref and occurrence
     * limits of a reference
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        // Any xs:group that is not top level is treated as a reference, so only id, ref and the
        // occurrence limits are allowed.
        if (!isTopLevel()) {
            String[] allowed = {"id", "maxOccurs", "minOccurs", "ref"};
            allowAttributes(atts, allowed);
            processId();
            String ref = atts.getValue("", "ref");
            if (ref == null) {
                missingAttribute("ref");
                return;
            }
            particle = new ModelGroupParticle(config, this);
            try {
                particle.setNameCode(getNameCode(ref, 0));
            } catch (SchemaException err) {
                error(err.getMessage());
                particle = null;
                // On a bad ref the particle is dropped before the occurrence limits are read, so
                // getParticle returns null.
                return;
            }
            processOccurs(atts, particle);
            return;
        }
        String[] allowed = {"id", "name"};
        allowAttributes(atts, allowed);
        processId();
        // The definition is created before the name check, so groupDecl is non-null for every
        // top-level group, even one that lacks a name.
        groupDecl = new ModelGroupDefinition(config, this);
        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
            return;
        }
        try {
            groupDecl.setNameCode(getNameCode(name, 1));
        } catch (SchemaException err) {
            error(err.getMessage());
        }
    }

    /**
     * Check the content: (annotation?, (all | choice | sequence)) for a definition, annotation?
     * for a reference
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (groupDecl == null) {
            checkContentModel(refStateTerms, stateTargets);
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            if (child instanceof XSDCompositor) {
                // Every compositor child is handed to the definition; checkContentModel afterwards
                // reports children in the wrong order.
                groupDecl.setModelGroup(((XSDCompositor)child).getModelGroup());
            }
        }
        checkContentModel(stateTerms, stateTargets);
    }

    /**
     * Rows are states, and each entry pairs with the same position in stateTargets. From state 0
     * an annotation leads to 1 and a compositor leads to 2. From state 1 only a compositor leads
     * to 2, and state 2 accepts nothing more. For example annotation, sequence ends in state 2,
     * while sequence, choice fails at the choice.
     */
    private static final int[][] stateTerms = {
            {StandardNames.XS_ANNOTATION, StandardNames.XS_ALL, StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE},
            {StandardNames.XS_ALL, StandardNames.XS_CHOICE, StandardNames.XS_SEQUENCE},
            {}};
    private static final int[][] stateTargets = {{1, 2, 2, 2}, {2, 2, 2}, {}};
    /**
     * A reference accepts only a leading annotation; through the first stateTargets entry it moves
     * to state 1, which accepts nothing further.
     */
    private static final int[][] refStateTerms = {{StandardNames.XS_ANNOTATION}, {}, {}};

    protected boolean isFinalState(int state) {
        // A definition must reach state 2, so a compositor is required. Any state is final for a
        // reference, so an empty reference is valid.
        return state == 2 || groupDecl == null;
    }

    /**
     * Get the model group definition built from this element
     * @return the model group definition
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDecl;
    }

    /**
     * Get the particle of a reference
     * @return the particle, or null for a definition or after an error
     */

    public Particle getParticle() {
        return particle;
    }
}
