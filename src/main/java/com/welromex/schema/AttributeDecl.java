/*
 * Holds one attribute declaration and takes it through the schema compiler's phases: fixup
 * resolves the type reference, validate checks the type and the fixed or default value, and
 * elaborate passes the work on to the type. validate records its outcome in validationStatus, so
 * it runs only once and cycles through the type end. At validation time, fixed values are compared
 * in the value space of the attribute's simple type, and the typed fixed value is computed once
 * and cached.
 */
package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnySimpleType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.Value;

/**
 * A global or local attribute declaration, with a simple type and a fixed or default value
 */

public class AttributeDecl extends SchemaStructure
        implements SchemaDeclaration, SchemaComponent, UserSchemaComponent, SerializableSchemaComponent {

    private boolean global;
    private TypeReference typeReference;
    private String fixedValue;
    private String defaultValue;
    /**
     * A lazy cache of the fixed value parsed against the type; it is transient, so after
     * deserialization it is rebuilt on first use.
     */
    private transient Value typedFixedValue;
    /**
     * Used to read QName-valued fixed and default values, both when they are checked and when they
     * are serialized.
     */
    private NamespaceResolver namespaceResolver;
    /**
     * 0 means not yet validated, 2 means validation is in progress, 3 means valid and 4 means
     * invalid.
     */
    private int validationStatus = 0;

    public AttributeDecl(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public boolean isGlobal() {
        return global;
    }

    public void setGlobal(boolean global) {
        this.global = global;
    }

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    /**
     * Get the simple type of the attribute (xs:anySimpleType if none was declared)
     */

    public SimpleType getSimpleType() throws UnresolvedReferenceException {
        if (typeReference == null) {
            return AnySimpleType.getInstance();
        }
        SchemaType t = typeReference.getTarget();
        // A target that is not a simple type yields null rather than an error; validate reports
        // that case.
        return (t instanceof SimpleType ? (SimpleType)t : null);
    }

    public void setFixedValue(String value) {
        fixedValue = value;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    public String getFixedValueLexicalForm() {
        return fixedValue;
    }

    public String getDefaultValue() {
        // A fixed value also serves as the default, so an attribute that is left out gets its
        // fixed value.
        return (defaultValue != null ? defaultValue : fixedValue);
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    public NamespaceResolver getNamespaceResolver() {
        return namespaceResolver;
    }

    /**
     * Get the fixed value as a typed value, or null if there is none
     */

    public Value getFixedValue() {
        if (fixedValue == null) {
            return null;
        }
        if (typedFixedValue == null) {
            typedFixedValue = typedValue(getSimpleType(), fixedValue, namespaceResolver);
        }
        return typedFixedValue;
    }

    /**
     * Test whether an attribute value is equal (in the value space of the type) to the fixed value
     */

    public boolean testFixedValue(CharSequence value, NamespaceResolver resolver) {
        // With no fixed value, every value passes.
        Value fixed = getFixedValue();
        if (fixed == null) {
            return true;
        }
        Value actual = typedValue(getSimpleType(), value, resolver);
        // Values are compared through their schema-comparable forms, so for xs:integer the values
        // "01" and "1" match. A value that cannot be typed never matches.
        return actual != null && fixed.getSchemaComparable().equals(actual.getSchemaComparable());
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (typeReference != null) {
            // An unresolved reference makes fixup fail; a resolved user-defined type is fixed up
            // in turn.
            SchemaComponent t = PreparedSchema.validateReference(typeReference, compiler);
            if (t == null) {
                return false;
            }
            if (t instanceof UserDefinedType) {
                return ((UserDefinedType)t).fixup(compiler);
            }
        }
        return true;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        if (validationStatus != 0) {
            // A call that arrives while status is 2, reached back through the type, returns true,
            // so a cycle ends instead of recursing.
            return validationStatus != 4;
        }
        validationStatus = 2;
        boolean ok = true;
        if (typeReference != null) {
            SchemaType t;
            try {
                t = typeReference.getTarget();
            } catch (UnresolvedReferenceException e) {
                compiler.error(e.getMessage(), this);
                validationStatus = 4;
                return false;
            }
            // The type is validated before its kind is tested, and the target is read again after
            // that validation.
            if (t instanceof SimpleTypeDefinition && !((SimpleTypeDefinition)t).validate(compiler)) {
                validationStatus = 4;
                return false;
            }
            t = typeReference.getTarget();
            if (!(t instanceof SimpleType)) {
                compiler.error("The type of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " must be a simple type", this);
                validationStatus = 4;
                return false;
            }
            if (t instanceof UserSchemaComponent) {
                ok = ((UserSchemaComponent)t).validate(compiler);
            }
        }
        // Having both values is reported but does not stop this check; the check of the value
        // against its type below is skipped.
        if (fixedValue != null && defaultValue != null) {
            compiler.error("Attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                    " cannot have both a fixed and a default value", this);
            ok = false;
        }
        String value = (fixedValue != null ? fixedValue : defaultValue);
        // When both values are present only the fixed one would be checked, but the error above
        // has already set ok to false, so neither is checked.
        if (ok && value != null) {
            ValidationFailure err = getSimpleType().validateContent(value, namespaceResolver,
                    getConfiguration().getNameChecker());
            if (err != null) {
                compiler.error("The " + (fixedValue != null ? "fixed" : "default") + " value " +
                        Err.wrap(value) + " of attribute " + Err.wrap(getDisplayName(), Err.ATTRIBUTE) +
                        " is not valid against its type. " + err.getMessage(), this);
                ok = false;
            }
        }
        validationStatus = (ok ? 3 : 4);
        return ok;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        SimpleType t = getSimpleType();
        // Only user-defined simple types have anything to elaborate; built-in types are left
        // alone.
        if (t instanceof UserSchemaComponent) {
            ((UserSchemaComponent)t).elaborate(compiler);
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("attribute");
        if (fixedValue != null || defaultValue != null) {
            // A namespace context is needed only when there is a value that might be a QName.
            serializer.emitNamespaceContext(namespaceResolver);    // for a QName value
        }
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializeName(serializer);
        serializer.emitAttribute("type", serializer.getTypeLink(getSimpleType()));
        if (global) {
            serializer.emitAttribute("global", "true");
        }
        serializer.emitAttribute("fixed", fixedValue);
        serializer.emitAttribute("default", defaultValue);
        serializer.endElement();
    }

    public String toString() {
        return "attribute " + getDisplayName();
    }
}
