/*
 * Turns an xs:element into an ElementDecl and, when it sits inside a content model, an
 * ElementParticle. prepareAttributes runs first and picks one of three forms from the parent and
 * @ref. A global declaration (parent is xs:schema) gets only a declaration. A reference gets only
 * a particle. A local declaration gets a particle that points at a new declaration. validate then
 * walks the children in content order, attaching type alternatives and identity constraints, and
 * postValidate attaches an anonymous child type; both tell references apart by a null elementDecl.
 */
package com.welromex.sdoc;

import com.welromex.schema.ElementDecl;
import com.welromex.schema.ElementParticle;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:element in a schema document
 */

public class XSDElement extends SchemaElement {

    /**
     * Null for an element reference, which validate and postValidate use to recognise references.
     */
    private ElementDecl elementDecl;
    /**
     * Null for a global declaration, and also for a reference whose ref could not be turned into a
     * name code.
     */
    private ElementParticle particle;
    private boolean hasTypeAttribute = false;

    public XSDElement() {}

    /**
     * Read the attributes and create the element declaration. A local declaration or a
     * reference (within a model group) also gets a particle.
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"abstract", "block", "default", "final", "fixed", "form", "id", "maxOccurs",
                "minOccurs", "name", "nillable", "ref", "substitutionGroup", "type"};
        allowAttributes(atts, allowed);
        processId();
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        boolean global = (getParent() instanceof XSDSchema);
        String ref = atts.getValue("", "ref");

        // Each form rejects the attributes that do not apply to it; for example a local
        // declaration may carry form and minOccurs but not substitutionGroup. The loop only
        // reports errors and processing carries on.
        String[] forbidden = (global ? new String[]{"ref", "form", "minOccurs", "maxOccurs"} :
                ref != null ? new String[]{"abstract", "block", "default", "final", "fixed", "form", "name",
                        "nillable", "substitutionGroup", "type"} :
                new String[]{"abstract", "final", "substitutionGroup"});
        for (int i = 0; i < forbidden.length; i++) {
            if (atts.getValue("", forbidden[i]) != null) {
                error((global ? "A global element declaration" : ref != null ? "An element reference" :
                        "A local element declaration") + " must not have a @" + forbidden[i] + " attribute");
            }
        }
        if (!global) {
            // The particle is created and given its occurrence limits before the ref test, so
            // references and local declarations share this step.
            particle = new ElementParticle(config, this);
            processOccurs(atts, particle);
            if (ref != null) {
                try {
                    particle.setNameCode(getNameCode(ref, 0));
                } catch (SchemaException err) {
                    error(err.getMessage());
                    particle = null;
                }
                // A reference ends here with no declaration of its own.
                return;
            }
        }

        String name = atts.getValue("", "name");
        if (name == null) {
            missingAttribute("name");
            // A made-up name keeps processing going after the error so that the remaining checks
            // still run.
            name = "unnamed-element-" + hashCode();
        }
        elementDecl = new ElementDecl(config, this);
        elementDecl.setGlobal(global);
        XSDSchema xsd = getXSDSchema();
        try {
            int nameCode = getNameCode(name, 1);
            String form = atts.getValue("", "form");
            // Without @form, the schema's elementFormDefault decides.
            if (form == null) {
                form = xsd.getElementFormDefault();
            } else if (!form.equals("qualified") && !form.equals("unqualified")) {
                invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
            }
            // A global declaration always keeps the namespace of its qualified name. A local one
            // that is not qualified keeps only the local part, in no namespace. If
            // invalidAttributeValue returns, an invalid form is handled like unqualified here.
            if (!global && !"qualified".equals(form)) {
                nameCode = getNamePool().allocate("", "", getNamePool().getLocalName(nameCode));
            }
            elementDecl.setNameCode(nameCode);
        } catch (SchemaException err) {
            error(err.getMessage());
            elementDecl.setNameCode(getNamePool().allocate("", "", "unnamed-element-" + hashCode()));
        }
        if (!global) {
            // The particle of a local declaration refers to the declaration built here, not to a
            // global one.
            particle.setReference(elementDecl);
        }

        String type = atts.getValue("", "type");
        if (type != null) {
            hasTypeAttribute = true;
            try {
                elementDecl.setTypeReference(new TypeReference(getFingerprint(type, 0), config, this));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        String fixed = atts.getValue("", "fixed");
        String dflt = atts.getValue("", "default");
        // Both values are still stored on the declaration after this error.
        if (fixed != null && dflt != null) {
            error("The @fixed and @default attributes of xs:element are mutually exclusive");
        }
        if (fixed != null) {
            elementDecl.setFixedValue(fixed);
        }
        if (dflt != null) {
            elementDecl.setDefaultValue(dflt);
        }
        elementDecl.setNamespaceResolver(makeNamespaceContext());

        String value = atts.getValue("", "nillable");
        if (value != null) {
            elementDecl.setNillable(processBooleanAttribute("nillable", value));
        }
        value = atts.getValue("", "abstract");
        if (value != null) {
            elementDecl.setAbstract(processBooleanAttribute("abstract", value));
        }

        // 19: restriction, extension and substitution; 3: restriction and extension
        value = atts.getValue("", "block");
        // An absent attribute inherits the schema-wide default ANDed with the mask, so default
        // bits outside it are dropped. A present value is handed to parseFinalOrBlock with the
        // same mask.
        elementDecl.setBlock(value == null ? xsd.getBlockDefault() & 19 : parseFinalOrBlock("block", value, 19));
        value = atts.getValue("", "final");
        elementDecl.setFinal(value == null ? xsd.getFinalDefault() & 3 : parseFinalOrBlock("final", value, 3));

        value = atts.getValue("", "substitutionGroup");
        if (value != null) {
            String head = value.trim();
            // Only the first space-separated name is used: "a:b a:c" reports an error and
            // continues with a:b as the head.
            if (head.indexOf(' ') >= 0) {
                error("Only one substitution group head is supported");
                head = head.substring(0, head.indexOf(' '));
            }
            try {
                elementDecl.setSubstitutionGroupHead(getNameCode(head, 0));
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
    }

    /**
     * Check the content: (annotation?, (simpleType | complexType)?, alternative*, (unique | key | keyref)*)
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // 0: start; 1: after annotation; 2: after the type; 3: after alternatives
        int state = 0;
        // Each accepted child moves state forward, and a child whose branch needs an earlier state
        // falls through to illegalElement, which enforces the order. For example annotation,
        // complexType, key passes through states 1, 2, 4. complexType followed by annotation
        // fails, because an annotation is accepted only in state 0.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            int fp = child.getFingerprint();
            if (fp == StandardNames.XS_ANNOTATION && state == 0) {
                state = 1;
            } else if (elementDecl == null) {
                // a reference has only an annotation
                illegalElement(child);
            } else if ((fp == StandardNames.XS_SIMPLE_TYPE || fp == StandardNames.XS_COMPLEX_TYPE) && state < 2) {
                // The type child is still counted, moving to state 2, after this error.
                if (hasTypeAttribute) {
                    mutuallyExclusiveElementAndAttribute(
                            fp == StandardNames.XS_SIMPLE_TYPE ? "simpleType" : "complexType", "type");
                }
                state = 2;
            } else if (child instanceof XSDAlternative && state <= 3) {
                // Under XSD 1.0 the alternative is reported and not attached, but the state still
                // advances.
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("xs:alternative is allowed only in XML Schema 1.1");
                } else {
                    elementDecl.addTypeAlternative(((XSDAlternative)child).getTypeAlternative());
                }
                state = 3;
            } else if (child instanceof XSDIdentityConstraint) {      // xs:key, xs:keyref, xs:unique
                // Identity constraints are accepted in any state, and state 4 then rules out any
                // later alternative or type child.
                elementDecl.addIdentityConstraint(((XSDIdentityConstraint)child).getConstraint());
                state = 4;
            } else {
                illegalElement(child);
            }
        }
    }

    /**
     * Give the declaration the anonymous type of its child, if it has one
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // A reference has no declaration to give a type to.
        if (elementDecl == null) {
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            // A complex type child supplies its type object directly, while a simple type child is
            // wrapped through makeTypeReference.
            if (child instanceof XSDComplexType) {
                elementDecl.setType(((XSDComplexType)child).getComplexType());
            } else if (child instanceof XSDSimpleType) {
                elementDecl.setTypeReference(makeTypeReference((XSDSimpleType)child));
            }
        }
    }

    /**
     * Get the element declaration built from this element
     * @return the element declaration
     */

    public ElementDecl getElementDeclaration() {
        return elementDecl;
    }

    /**
     * Get the particle of a local declaration or reference
     * @return the particle, or null for a global declaration or after an error
     */

    public Particle getParticle() {
        return particle;
    }
}
