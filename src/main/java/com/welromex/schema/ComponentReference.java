/*
 * Stores a name (nameCode) and a symbol space for a global schema component and binds it to that
 * component. tryToResolve searches the schema being compiled and then the configuration's
 * super-schema, and leaves any failure silent. getTarget makes one last lookup in the super-schema
 * and throws if the reference is still unresolved. lookup maps the symbol space to the matching
 * PreparedSchema getter and gives built-in types priority.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A reference by name (fingerprint plus symbol space) to a global schema component,
 * resolved later against the schema.
 */

public class ComponentReference extends SchemaStructure {

    /**
     * One of the SymbolSpace constants; it decides which table lookup searches.
     */
    protected int symbolSpace;
    /**
     * Null until resolved; once set, no further lookup is made.
     */
    private SchemaComponent target;

    public ComponentReference() {
    }

    public ComponentReference(int symbolSpace, int nameCode, SchemaAwareConfiguration config) {
        this.symbolSpace = symbolSpace;
        this.nameCode = nameCode;
        setConfiguration(config);
    }

    public int getSymbolSpace() {
        return symbolSpace;
    }

    public void setTarget(SchemaComponent target) {
        this.target = target;
    }

    public boolean isResolved() {
        return target != null;
    }

    /**
     * Get the referenced component
     * @throws UnresolvedReferenceException if it has not been (and cannot now be) resolved
     */

    public SchemaComponent getTarget() throws UnresolvedReferenceException {
        // A reference with no name (nameCode -1) or no configuration cannot be looked up at this
        // point.
        if (target == null && getConfiguration() != null && nameCode != -1) {
            target = lookup(getConfiguration().getSuperSchema(), symbolSpace, getFingerprint());
        }
        if (target == null) {
            throw new UnresolvedReferenceException("Unresolved reference to " +
                    SymbolSpace.getSymbolSpaceName(symbolSpace) + " " + nameDisplay());
        }
        return target;
    }

    /**
     * Try to resolve the reference, first in the schema being compiled and then in the
     * schemas already loaded. An unresolved reference is left unresolved (no error).
     */

    public void tryToResolve(SchemaCompiler compiler) throws SchemaException {
        // References that are already bound or have no name are left untouched.
        if (target != null || nameCode == -1) {
            return;
        }
        int fp = getFingerprint();
        if (compiler != null && compiler.getSchema() != null) {
            target = lookup(compiler.getSchema(), symbolSpace, fp);
        }
        if (target == null) {
            SchemaAwareConfiguration config = getConfiguration();
            // A reference built without a configuration uses the compiler's configuration.
            if (config == null && compiler != null) {
                config = compiler.getConfiguration();
            }
            if (config != null) {
                target = lookup(config.getSuperSchema(), symbolSpace, fp);
            }
        }
    }

    /**
     * Find a global component by symbol space and fingerprint in a schema
     */

    protected static SchemaComponent lookup(PreparedSchema schema, int symbolSpace, int fp) {
        // For types, fingerprints below 1024 are first tried as built-in types, so these resolve
        // even when the schema is null.
        if (symbolSpace == SymbolSpace.TYPE && fp < 1024) {
            SchemaComponent t = BuiltInType.getSchemaType(fp);
            if (t != null) {
                return t;
            }
        }
        if (schema == null) {
            return null;
        }
        Object result;
        switch (symbolSpace) {
            case SymbolSpace.TYPE: result = schema.getType(fp); break;
            case SymbolSpace.ELEMENT: result = schema.getElementDecl(fp); break;
            case SymbolSpace.ATTRIBUTE: result = schema.getAttributeDecl(fp); break;
            case SymbolSpace.ATTRIBUTE_GROUP: result = schema.getAttributeGroup(fp); break;
            case SymbolSpace.GROUP: result = schema.getGroup(fp); break;
            case SymbolSpace.NOTATION: result = schema.getNotation(fp); break;
            case SymbolSpace.IDENTITY_CONSTRAINT: result = schema.getIdentityConstraint(fp); break;
            // An unknown symbol space yields null, which leaves the reference unresolved.
            default: result = null;
        }
        return (SchemaComponent)result;
    }

    private String nameDisplay() {
        if (getConfiguration() != null) {
            return getConfiguration().getNamePool().getDisplayName(nameCode);
        }
        // Without a name pool the raw name code is shown, for example #1234.
        return "#" + nameCode;
    }
}
