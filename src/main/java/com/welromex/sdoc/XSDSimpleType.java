/*
 * Creates a SimpleTypeDefinition for an xs:simpleType, giving it a name or an anonymous name code
 * and its final prohibitions; the restriction, list or union child then completes it.
 * prepareAttributes must run before getSimpleTypeDefinition, which throws until it has. validate
 * only checks the order of the children against the state tables.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:simpleType in a schema document. It owns the
 * simple type definition, which its xs:restriction, xs:list or xs:union child completes.
 */

public class XSDSimpleType extends SchemaElement {

    private SimpleTypeDefinition definition;

    public XSDSimpleType() {}

    /**
     * Read the name and final attributes and create the simple type definition
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"final", "id", "name"};
        allowAttributes(atts, allowed);
        processId();

        definition = new SimpleTypeDefinition((SchemaAwareConfiguration)getConfiguration());
        definition.setLocator(this);

        // global types are children of xs:schema or xs:redefine
        boolean global = isTopLevel();
        String name = atts.getValue("", "name");
        if (name == null) {
            // A missing name on a global type is reported, and the type still gets an anonymous
            // name code so later steps have a name to use.
            if (global) {
                missingAttribute("name");
            }
            definition.setNameCode(allocateAnonymousNameCode());
            definition.setIsAnonymousType(true);
        } else {
            // A named local type is reported, but the name is still used.
            if (!global) {
                error("A local simple type must not have a name");
            }
            try {
                definition.setNameCode(getNameCode(name, 1));
            } catch (SchemaException err) {
                error(err.getMessage());
                // A name that cannot be turned into a name code falls back to an anonymous one.
                definition.setNameCode(allocateAnonymousNameCode());
            }
        }

        String finalAtt = atts.getValue("", "final");
        if (finalAtt == null) {
            // When no schema element is found, the default is 0 and nothing is prohibited.
            XSDSchema xsd = getXSDSchema();
            // only the restriction, union and list bits of finalDefault apply to simple types
            definition.setFinalProhibitions(xsd == null ? 0 : xsd.getFinalDefault() & 13);
        } else {
            // 13: restriction, union and list
            definition.setFinalProhibitions(parseFinalOrBlock("final", finalAtt, 13));
        }
    }

    /**
     * Check the content: (annotation?, (restriction | list | union))
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    /**
     * Exactly one of restriction, list or union must follow an optional annotation. State 0 goes
     * to 1 on an annotation and to 2 on any of the three, state 1 goes to 2, and state 2 accepts
     * nothing. So annotation, list is valid, while list, union fails at the union.
     */
    private static final int[][] stateTerms = {
            {StandardNames.XS_ANNOTATION, StandardNames.XS_RESTRICTION, StandardNames.XS_LIST, StandardNames.XS_UNION},
            {StandardNames.XS_RESTRICTION, StandardNames.XS_LIST, StandardNames.XS_UNION},
            {}};
    private static final int[][] stateTargets = {{1, 2, 2, 2}, {2, 2, 2}, {}};

    protected boolean isFinalState(int state) {
        // An element holding only an annotation stops in state 1 and is rejected.
        return state == 2;
    }

    /**
     * Get the simple type definition owned by this element
     * @return the definition
     * @throws SchemaException if the attributes have not been prepared
     */

    public SimpleTypeDefinition getSimpleTypeDefinition() throws SchemaException {
        if (definition == null) {
            throw new SchemaException("The simple type definition is not available");
        }
        return definition;
    }
}
