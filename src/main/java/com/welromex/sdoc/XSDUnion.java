/*
 * Builds the member-type list of a union simple type while a schema document is compiled.
 * prepareAttributes fetches the enclosing simple type definition, marks it as a union and adds a
 * type reference for each name in @memberTypes. validate checks the child order, and postValidate
 * then appends a reference for each anonymous xs:simpleType child. The typeDefinition and
 * hasMembers fields carry state between these calls, so prepareAttributes must run before
 * postValidate.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.StringTokenizer;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:union in a schema document. The member types go to
 * the simple type definition of the enclosing xs:simpleType: first those named in @memberTypes,
 * then the anonymous xs:simpleType children.
 */

public class XSDUnion extends SchemaElement {

    private SimpleTypeDefinition typeDefinition;
    /**
     * Set only when a member reference was actually added, so names that fail to resolve do not
     * count toward the at-least-one-member rule checked in postValidate.
     */
    private boolean hasMembers = false;

    public XSDUnion() {}

    /**
     * Record the derivation method and the member types named in @memberTypes
     */

    public void prepareAttributes() throws SchemaException {
        typeDefinition = getContainingSimpleType();
        typeDefinition.setDerivationMethodName("union");
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"id", "memberTypes"};
        allowAttributes(atts, allowed);
        processId();
        String members = atts.getValue("", "memberTypes");
        if (members != null) {
            SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
            // Names are split on space, tab, CR and LF, so "a:t1  b:t2" yields exactly two tokens,
            // and runs of whitespace produce no empty tokens.
            StringTokenizer st = new StringTokenizer(members, " \t\r\n");
            while (st.hasMoreTokens()) {
                try {
                    typeDefinition.addMemberTypeReference(
                            new TypeReference(getFingerprint(st.nextToken(), 0), config, this));
                    hasMembers = true;
                } catch (SchemaException err) {
                    // A bad name is reported and the loop goes on, so every faulty name in the
                    // list gets its own error.
                    error(err.getMessage());
                }
            }
        }
    }

    /**
     * Check the content: (annotation?, simpleType*)
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        checkContentModel(stateTerms, stateTargets);
    }

    /**
     * The rows are states of a small automaton: from state 0 an annotation or a simpleType leads
     * to state 1, and state 1 accepts only more simpleTypes, so an annotation is allowed only as
     * the first child.
     */
    private static final int[][] stateTerms =
            {{StandardNames.XS_ANNOTATION, StandardNames.XS_SIMPLE_TYPE}, {StandardNames.XS_SIMPLE_TYPE}};
    private static final int[][] stateTargets = {{1, 1}, {1}};

    /**
     * Add the anonymous simple types of the children as member types; there must be at least
     * one member type in all
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            if (child instanceof XSDSimpleType) {
                typeDefinition.addMemberTypeReference(makeTypeReference((XSDSimpleType)child));
                hasMembers = true;
            }
        }
        if (!hasMembers) {
            error("An xs:union must have a @memberTypes attribute or an xs:simpleType child");
        }
    }
}
