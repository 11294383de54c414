package com.welromex.sdoc;

import com.welromex.schema.ModelGroupDefinition;
import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:group in a schema document: a named model group
 * definition (a child of xs:schema or xs:redefine)
 */

public class XSDGroup extends SchemaElement {

    private ModelGroupDefinition groupDecl;

    public XSDGroup() {}

    /**
     * Read the name and create the model group definition
     */

    public void prepareAttributes() throws SchemaException {
        if (!isTopLevel()) {
            // group references belong to model groups
            throw new UnsupportedOperationException("not yet implemented");
        }
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "name"};
        allowAttributes(atts, allowed);
        processId();
        groupDecl = new ModelGroupDefinition((SchemaAwareConfiguration)getConfiguration(), this);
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
     * Check the content: (annotation?, (all | choice | sequence))
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            if (fp == 580 || fp == 589 || fp == 622) {      // xs:all, xs:choice, xs:sequence
                throw new UnsupportedOperationException("not yet implemented");
            }
        }
        checkContentModel(stateTerms, stateTargets);
    }

    // 583 annotation; 580 all, 589 choice, 622 sequence
    private static final int[][] stateTerms = {{583, 580, 589, 622}, {580, 589, 622}, {}};
    private static final int[][] stateTargets = {{1, 2, 2, 2}, {2, 2, 2}, {}};

    protected boolean isFinalState(int state) {
        return state == 2;
    }

    /**
     * Get the model group definition built from this element
     * @return the model group definition
     */

    public ModelGroupDefinition getGroupDeclaration() {
        return groupDecl;
    }
}
