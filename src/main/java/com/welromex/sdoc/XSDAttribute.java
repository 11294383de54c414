/*
 * Turns one xs:attribute element into one of three results: a global AttributeDecl, an
 * AttributeUse that owns a local AttributeDecl, or an AttributeUse that only names a referenced
 * attribute. prepareAttributes runs first and picks the case from the parent element. It also
 * records in hasTypeAttribute whether a @type was written. validate then checks the children
 * against the small state table, and postValidate gives a declaration without @type its type. Both
 * later phases read hasTypeAttribute, so the calls must come in that order.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:attribute in a schema document: a global attribute
 * declaration, or (within a complex type or attribute group) a local declaration or a reference,
 * wrapped in an attribute use.
 */

public class XSDAttribute extends SchemaElement {

    /**
     * The declaration: global, or local; null for a reference
     */
    private AttributeDecl attributeDecl;

    /**
     * The attribute use of a local attribute or reference; null for a global declaration
     */
    private AttributeUse attributeUse;

    private boolean hasTypeAttribute = false;

    public XSDAttribute() {}

    /**
     * Read the attributes and create the declaration and/or attribute use
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"default", "fixed", "form", "id", "name", "ref", "type", "use"};
        allowAttributes(atts, allowed);
        processId();
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();

        String name = atts.getValue("", "name");
        String ref = atts.getValue("", "ref");
        String type = atts.getValue("", "type");
        String use = atts.getValue("", "use");
        String fixed = atts.getValue("", "fixed");
        String dflt = atts.getValue("", "default");
        String form = atts.getValue("", "form");

        // The error is reported but processing continues, so both values are still stored below.
        if (fixed != null && dflt != null) {
            error("The @fixed and @default attributes of xs:attribute are mutually exclusive");
        }

        // Only a direct xs:schema parent makes the declaration global; every other parent leads to
        // an attribute use.
        boolean global = (getParent() instanceof XSDSchema);
        if (global) {
            // Reported, but the global declaration is still built from @name.
            if (ref != null || use != null || form != null) {
                error("A global attribute declaration must not have a @ref, @use or @form attribute");
            }
            if (name == null) {
                missingAttribute("name");
                // With no name nothing is created, so both getters return null for this element.
                return;
            }
            attributeDecl = new AttributeDecl(config, this);
            attributeDecl.setGlobal(true);
            // A global declaration is always named with the "qualified" form, so it lands in the
            // target namespace whatever attributeFormDefault says.
            attributeDecl.setNameCode(declaredName(name, "qualified"));
        } else {
            attributeUse = new AttributeUse(config, this);
            // When @use is absent the attribute use keeps its defaults, and the @default/@use
            // conflict below is not checked.
            if (use != null) {
                use = use.trim();
                if (use.equals("required")) {
                    attributeUse.setRequired(true);
                } else if (use.equals("prohibited")) {
                    attributeUse.setProhibited(true);
                } else if (!use.equals("optional")) {
                    invalidAttributeValue("use", use, "Must be 'optional', 'required' or 'prohibited'");
                }
                // For example use="required" together with default="x" is an error; an invalid
                // @use value also triggers it, because it is not "optional".
                if (dflt != null && !use.equals("optional")) {
                    error("If @default is present on xs:attribute, @use must be 'optional'");
                }
            }
            if (ref != null) {
                if (name != null || type != null || form != null) {
                    error("An attribute reference must not have a @name, @type or @form attribute");
                }
                try {
                    // If the ref cannot be resolved the use is discarded, so getAttributeUse
                    // returns null and no fixed or default value is recorded.
                    attributeUse.setNameCode(getNameCode(ref, 0));
                } catch (SchemaException err) {
                    error(err.getMessage());
                    attributeUse = null;
                    return;
                }
            } else {
                if (name == null) {
                    missingAttribute("name");
                    attributeUse = null;
                    return;
                }
                // Missing @form falls back to the schema's attributeFormDefault. With no XSDSchema
                // the form stays null, which declaredName treats as unqualified.
                if (form == null) {
                    XSDSchema xsd = getXSDSchema();
                    form = (xsd == null ? null : xsd.getAttributeFormDefault());
                } else if (!form.equals("qualified") && !form.equals("unqualified")) {
                    invalidAttributeValue("form", form, "Must be 'qualified' or 'unqualified'");
                }
                attributeDecl = new AttributeDecl(config, this);
                attributeDecl.setGlobal(false);
                attributeDecl.setNameCode(declaredName(name, form));
                // The local declaration is owned by the use, and getAttributeDeclaration returns
                // the same object.
                attributeUse.setAttributeDecl(attributeDecl);
            }
            // For local declarations and references @fixed and @default go on the use; global ones
            // put them on the declaration at the block below.
            if (fixed != null) {
                attributeUse.setFixedValue(fixed);
            }
            if (dflt != null) {
                attributeUse.setDefaultValue(dflt);
            }
            attributeUse.setNamespaceResolver(makeNamespaceContext());
        }

        if (attributeDecl != null) {
            if (global) {
                if (fixed != null) {
                    attributeDecl.setFixedValue(fixed);
                }
                if (dflt != null) {
                    attributeDecl.setDefaultValue(dflt);
                }
            }
            // Each object gets its own namespace context, made separately from the one given to
            // the attribute use.
            attributeDecl.setNamespaceResolver(makeNamespaceContext());
            if (type != null) {
                hasTypeAttribute = true;
                try {
                    // The @type name is resolved to a fingerprint now; the referenced type itself
                    // is bound through the TypeReference.
                    attributeDecl.setTypeReference(new TypeReference(getFingerprint(type, 0), config, this));
                } catch (SchemaException err) {
                    error(err.getMessage());
                }
            }
        }
    }

    /**
     * Make the name code of a declared attribute: in the target namespace if the form is
     * qualified, otherwise in no namespace. The name xmlns is not allowed.
     */

    private int declaredName(String name, String form) throws SchemaException {
        // An invalid name is reported and replaced by a placeholder, so a name code can still be
        // allocated and compilation can go on.
        String local = name.trim();
        if (!getConfiguration().getNameChecker().isValidNCName(local)) {
            invalidAttributeValue("name", name, "Must be an NCName");
            local = "_invalid_";
        } else if (local.equals("xmlns")) {
            error("An attribute must not be named xmlns");
        }
        XSDSchema xsd = getXSDSchema();
        // Example: form "qualified" with target namespace "urn:a" gives an attribute in "urn:a";
        // form null or "unqualified" gives no namespace.
        String uri = ("qualified".equals(form) && xsd != null ? xsd.getTargetNamespace() : "");
        if (uri.equals(StandardNames.XSI)) {
            error("An attribute must not be declared in the XML Schema instance namespace");
        }
        // Allocated with an empty prefix, so only the namespace URI and local name identify the
        // attribute.
        return getNamePool().allocate("", uri, local);
    }

    /**
     * Check the content: (annotation?, simpleType?)
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // Row i of stateTerms lists the children accepted in state i, and the matching entry of
        // stateTargets gives the next state. This allows at most one annotation, then at most one
        // simpleType.
        checkContentModel(stateTerms, stateTargets);
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            // An xs:simpleType child clashes either with @type or with @ref, because a reference
            // has no declaration.
            if (child instanceof XSDSimpleType) {
                if (hasTypeAttribute) {
                    mutuallyExclusiveElementAndAttribute("simpleType", "type");
                } else if (attributeDecl == null) {
                    error("An attribute reference must not have an xs:simpleType child");
                }
            }
        }
    }

    /**
     * State 0 accepts annotation (next state 1) or simpleType (next state 2); state 1 accepts only
     * simpleType; state 2 accepts nothing more.
     */
    private static final int[][] stateTerms =
            {{StandardNames.XS_ANNOTATION, StandardNames.XS_SIMPLE_TYPE}, {StandardNames.XS_SIMPLE_TYPE}, {}};
    private static final int[][] stateTargets = {{1, 2}, {2}, {}};

    /**
     * Give the declaration its type: the anonymous simple type child, else xs:anySimpleType
     * when no type was named
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        // References have no declaration to type, and @type has already set a type reference in
        // prepareAttributes.
        if (attributeDecl == null || hasTypeAttribute) {
            return;
        }
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            if (child instanceof XSDSimpleType) {
                // Only the first simpleType child is used; the content check allows only one.
                attributeDecl.setTypeReference(makeTypeReference((XSDSimpleType)child));
                return;
            }
        }
        // With neither @type nor a simpleType child the declaration defaults to xs:anySimpleType.
        attributeDecl.setTypeReference(new TypeReference(StandardNames.XS_ANY_SIMPLE_TYPE,
                (SchemaAwareConfiguration)getConfiguration(), this));
    }

    /**
     * Get the attribute declaration
     * @return the declaration (global or local), or null for a reference or after an error
     */

    public AttributeDecl getAttributeDeclaration() {
        return attributeDecl;
    }

    /**
     * Get the attribute use of a local attribute or reference
     * @return the attribute use, or null for a global declaration or after an error
     */

    public AttributeUse getAttributeUse() {
        return attributeUse;
    }
}
