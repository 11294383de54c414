/*
 * Links one attribute use to its attribute declaration and adds the facts that belong to the use:
 * required, prohibited, and a fixed or default value together with the namespace resolver needed
 * to read it. Because it is a ComponentReference in the ATTRIBUTE symbol space, a use is either
 * bound directly to a local declaration or resolved by name at fixup. Values given on the use take
 * precedence over those of the declaration. validate checks the chosen value against the
 * declaration's simple type.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Value;

/**
 * The use of an attribute declaration (local, or a reference to a global one) within a complex
 * type or attribute group, with its required/prohibited flag and a fixed or default value.
 */

public class AttributeUse extends ComponentReference {

    private boolean required;
    private boolean prohibited;
    private String fixedValue;
    private String defaultValue;
    private NamespaceResolver namespaceResolver;
    /**
     * Typed form of fixedValue, computed lazily by getFixedValue and excluded from serialization.
     */
    private transient Value typedFixedValue;

    public AttributeUse(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
        // Makes by-name resolution search the global attribute declarations.
        symbolSpace = SymbolSpace.ATTRIBUTE;
    }

    /**
     * Set a local attribute declaration as the target
     */

    public void setAttributeDecl(AttributeDecl decl) {
        // The name is copied from the declaration so that fingerprint-based duplicate checks and
        // lookups see it.
        setNameCode(decl.getNameCode());
        setTarget(decl);
    }

    public AttributeDecl getAttributeDecl() {
        return (AttributeDecl)getTarget();
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public boolean isProhibited() {
        return prohibited;
    }

    public void setProhibited(boolean prohibited) {
        this.prohibited = prohibited;
    }

    public void setFixedValue(String value) {
        fixedValue = value;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * The fixed value of the use, else that of the declaration, as a typed value (or null)
     */

    public Value getFixedValue() {
        // With no fixed value on the use, the declaration's fixed value applies, which may itself
        // be null.
        if (fixedValue == null) {
            return getAttributeDecl().getFixedValue();
        }
        if (typedFixedValue == null) {
            AttributeDecl decl = getAttributeDecl();
            // Typed against the declaration's simple type, using the resolver captured with the
            // value so that QName prefixes can be resolved.
            typedFixedValue = decl.typedValue(decl.getSimpleType(), fixedValue, namespaceResolver);
        }
        return typedFixedValue;
    }

    public String getFixedValueLexicalForm() {
        return (fixedValue != null ? fixedValue : getAttributeDecl().getFixedValueLexicalForm());
    }

    /**
     * The order is the use's default, then the use's fixed value, then the declaration's default.
     */
    public String getDefaultValue() {
        if (defaultValue != null) {
            return defaultValue;
        } else if (fixedValue != null) {
            return fixedValue;
        }
        return getAttributeDecl().getDefaultValue();
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        // Returns false if the reference cannot be resolved or if the declaration fails its own
        // fixup.
        AttributeDecl decl = (AttributeDecl)PreparedSchema.validateReference(this, compiler);
        return decl != null && decl.fixup(compiler);
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // An unresolved use fails here without a message; its error was already reported at fixup.
        if (!isResolved()) {
            return false;
        }
        AttributeDecl decl = getAttributeDecl();
        boolean ok = decl.validate(compiler);
        if (ok && (fixedValue != null || defaultValue != null)) {
            // If both values are set, only the fixed value is checked.
            String value = (fixedValue != null ? fixedValue : defaultValue);
            ValidationFailure err = decl.getSimpleType().validateContent(value, namespaceResolver,
                    getConfiguration().getNameChecker());
            if (err != null) {
                compiler.error("The value " + Err.wrap(value) + " of attribute " +
                        Err.wrap(decl.getDisplayName(), Err.ATTRIBUTE) +
                        " is not valid against its type. " + err.getMessage(), this);
                ok = false;
            }
            // A required use may carry a fixed value but not a default one.
            if (required && defaultValue != null) {
                compiler.error("A required attribute cannot have a default value", this);
                ok = false;
            }
        }
        return ok;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attributeUse");
        if (fixedValue != null || defaultValue != null) {
            serializer.emitNamespaceContext(namespaceResolver);    // for a QName value
        }
        // Links the declaration by its id rather than by name, so local declarations are linked as
        // well.
        serializer.emitAttribute("ref", serializer.getId(getAttributeDecl(), false));
        if (required) {
            serializer.emitAttribute("required", "true");
        }
        if (prohibited) {
            serializer.emitAttribute("prohibited", "true");
        }
        // Written from the use's own fields only; values inherited from the declaration are not
        // repeated here.
        serializer.emitAttribute("fixed", fixedValue);
        serializer.emitAttribute("default", defaultValue);
        serializer.endElement();
    }
}
