/*
 * Builds a UserComplexType from an xs:complexType element. prepareAttributes creates the type with
 * defaults: a restriction of xs:anyType with an empty attribute group, block and final taken from
 * the schema defaults. A child xs:restriction or xs:extension later fetches the type through
 * getComplexType and replaces the base and derivation method. validate either checks the
 * simpleContent/complexContent wrapper against the state table or, for content written directly,
 * hands the type to validateTypeContent.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:complexType in a schema document
 */

public class XSDComplexType extends SchemaElement {

    /**
     * Created in prepareAttributes; getComplexType returns null before that has run.
     */
    private UserComplexType complexType;

    public XSDComplexType() {}

    /**
     * Read the attributes and create the complex type. Without xs:simpleContent or
     * xs:complexContent the type is a restriction of xs:anyType.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"abstract", "block", "final", "id", "mixed", "name"};
        allowAttributes(atts, allowed);
        processId();
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        complexType = new UserComplexType(config, this);

        String name = atts.getValue("", "name");
        boolean global = isTopLevel();
        // An anonymous name code is allocated even for a global type that lacks @name, so the type
        // always has a name code.
        if (name == null) {
            if (global) {
                missingAttribute("name");
            }
            complexType.setNameCode(allocateAnonymousNameCode());
            complexType.setIsAnonymousType(true);
        } else {
            // A named local type is reported but keeps its name.
            if (!global) {
                error("A local complex type must not have a name");
            }
            try {
                complexType.setNameCode(getNameCode(name, 1));
            } catch (SchemaException err) {
                error(err.getMessage());
                // A name that fails to resolve falls back to an anonymous name code, but the type
                // is not marked anonymous.
                complexType.setNameCode(allocateAnonymousNameCode());
            }
        }

        String value = atts.getValue("", "abstract");
        if (value != null) {
            complexType.setAbstract(processBooleanAttribute("abstract", value));
        }
        value = atts.getValue("", "mixed");
        if (value != null) {
            complexType.setMixedContent(processBooleanAttribute("mixed", value));
        }

        // 3: restriction and extension
        XSDSchema xsd = getXSDSchema();
        value = atts.getValue("", "block");
        // Masking with 3 keeps only the two low bits of the schema default, for example a
        // blockDefault of 7 gives 3. An explicit value is parsed with the same limit.
        complexType.setBlock(value == null ? (xsd == null ? 0 : xsd.getBlockDefault() & 3) :
                parseFinalOrBlock("block", value, 3));
        value = atts.getValue("", "final");
        complexType.setFinalProhibitions(value == null ? (xsd == null ? 0 : xsd.getFinalDefault() & 3) :
                parseFinalOrBlock("final", value, 3));

        // Defaults for a type with direct content; XSDDerivation overwrites both for simpleContent
        // or complexContent.
        complexType.setBaseTypeReference(new TypeReference(StandardNames.XS_ANY_TYPE, config, this));
        complexType.setDerivationMethod(UserComplexType.DERIVATION_RESTRICTION);

        // Starts empty and is filled as attribute children are processed.
        complexType.setAttributeGroup(new AttributeGroupDecl(config, this));
    }

    /**
     * Check the content and collect the model group, attributes and assertions:
     * (annotation?, (simpleContent | complexContent | (model group?, attributes, anyAttribute?, assert*)))
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            // One such child anywhere switches the whole content check to the state table, and
            // validateTypeContent is not called.
            if (child instanceof XSDSimpleContent) {    // or XSDComplexContent, a subclass
                // the restriction or extension within it defines the content
                checkContentModel(stateTerms, stateTargets);
                return;
            }
        }
        // The true argument matches what XSDDerivation passes for a complexContent parent, so
        // direct content is checked as complex content.
        validateTypeContent(complexType, true, compiler);
    }

    /**
     * State 0 accepts annotation (next state 1) or either content wrapper (next state 2); state 1
     * accepts only a wrapper; state 2 accepts nothing more.
     */
    private static final int[][] stateTerms = {
            {StandardNames.XS_ANNOTATION, StandardNames.XS_SIMPLE_CONTENT, StandardNames.XS_COMPLEX_CONTENT},
            {StandardNames.XS_SIMPLE_CONTENT, StandardNames.XS_COMPLEX_CONTENT},
            {}};
    private static final int[][] stateTargets = {{1, 2, 2}, {2, 2}, {}};

    /**
     * Get the complex type defined by this element
     * @return the complex type
     */

    public UserComplexType getComplexType() {
        return complexType;
    }
}
