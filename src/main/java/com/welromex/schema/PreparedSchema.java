package com.welromex.schema;

import com.welromex.sdoc.SimpleTypeDefinition;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;

/**
 * A PreparedSchema represents the schema components constructed from
 * one or more schema documents.
 *
 * A Schema object may be constructed programatically; it may also be
 * constructed from a Schema document using a SchemaCompiler.
 * @see com.welromex.schema.SchemaCompiler
 */

public class PreparedSchema extends SchemaStructure {

    /**
     * Describes the accessibility of namespace URIs used in a secondary
     * schema test (for example, xsi:type or substitutionGroup). Legal
     * values (defined in PreparedSchema) are UNKNOWN: the namespace is not known, but it
     * might be loaded in future; UNDER_CONSTRUCTION: the namespace is currently being constructed;
     * KNOWN: the namespace is known to exist; the precise definitions have not yet been checked;
     * SEALED: the namespace is consistent.
     */

    public static final int NAMESPACE_UNKNOWN = 1;
    public static final int NAMESPACE_UNDER_CONSTRUCTION = 2;
    public static final int NAMESPACE_KNOWN = 3;
    public static final int NAMESPACE_SEALED = 4;

    private SchemaAwareConfiguration config;

    private Set targetNamespaces = new HashSet();
    private IntHashMap attributes = null;
    private IntHashMap attributeGroups = null;
    private IntHashMap groups = null;
    private IntHashMap types = null;            // named simple and complex types only
    private IntHashMap anonymousTypes = null;   // anonymous complex types outside the main "types" tree
    private IntHashMap elements = null;
    private IntHashMap identityConstraints;
    private IntHashMap notations;
    private NamePool namePool;

    // List of components for which the references such as type="name" need to be fixed up
    private transient List components;   // a collection of UserSchemaComponent objects

    // Map from int representing a (fake) fingerprint for a built-in type to a collection of user schema types
    // that extend this built-in type. Used to provide a value for fn:type-available() in the case where a user
    // type derives by extension from string.
    private IntHashMap extensionsOfBuiltInTypes;

    /**
     * Constructor: for use by subclasses that provide an alternative implementation
     * of some parts or methods
     */

    protected PreparedSchema() {
    }

    /**
     * Constructor; create a new, empty schema
     */

    public PreparedSchema(SchemaAwareConfiguration config) {
        // The name pool is captured once here; setConfiguration later changes config but not
        // namePool.
        namePool = config.getNamePool();
        this.config = config;

        // notations, identityConstraints and extensionsOfBuiltInTypes stay null until their first
        // add. Their getters and iterators treat null as empty.
        attributes = new IntHashMap(10);
        attributeGroups = new IntHashMap(20);
        groups = new IntHashMap(20);
        types = new IntHashMap(100);
        elements = new IntHashMap(100);
        anonymousTypes = new IntHashMap(100);
    }

    /**
     * Set the configuration
     */

    public void setConfiguration(SchemaAwareConfiguration config) {
        this.config = config;
    }

    /**
     * Get the configuration
     */

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    /**
     * Add a component that may need fixing up. Currently we only call this for components
     * that will need fixing up: that is, components that use embedded references to other
     * components (e.g. the derivedFrom/baseType attribute in a derived SimpleType or ComplexType).
     */

    public void addComponent(UserSchemaComponent obj) {
        // The queue is created on first use. Null means nothing awaits fixup, and both fixup and
        // validation treat it as empty.
        if (components == null) {
            components = new ArrayList(20);
        }
        components.add(obj);
    }

    /**
     * Fixup all internal references in components of this schema
     * @param compiler the schema compiler used to do the fixup
     * @throws SchemaException if the schema is invalid
     */

    private void fixupComponentReferences(SchemaCompiler compiler) throws SchemaException {
        int errors = 0;
        if (components != null) {
            // size() is read again on every pass, so components appended while fixing up are
            // processed in the same run.
            for (int i=0; i<components.size(); i++) {
                UserSchemaComponent fixable = (UserSchemaComponent)components.get(i);
                // A failing component is counted and the loop goes on, so one run reports every
                // fixup error rather than stopping at the first.
                try {
                    if (!fixable.fixup(compiler)) { errors++; }
                } catch (SchemaException err) {
                    errors++;
                    try {
                        // If the error listener itself throws, the original SchemaException is
                        // rethrown and the remaining components are not fixed up.
                        compiler.getErrorListener().fatalError(err);
                    } catch (TransformerException e) {
                        // it must be an exception thrown by the error listener
                        throw err;
                    }
                }
            }
            // Any failure ends in this single summary exception, whether it was a false return or
            // an exception the listener absorbed.
            if (errors > 0) {
                throw new SchemaException("Errors were found in the schema");
            }
        }
    }

    public AttributeDecl getAttributeDecl(int fingerprint) {
        return (AttributeDecl) attributes.get(fingerprint);
    }

    public Iterator iterateAttributeDeclarations() {
        return attributes.valueIterator();
    }

    public void addAttributeDecl(AttributeDecl attribute) {
        // The check relies on put returning the entry previously held for the key. Adding the very
        // same object again does nothing. A new object, or a different object under a fingerprint
        // already present, replaces the entry, is queued for fixup and has its target namespace
        // recorded. Every add method below follows this pattern.
        if (attributes.put(attribute.getFingerprint(), attribute) != attribute) {
            addComponent(attribute);
            targetNamespaces.add(attribute.getTargetNamespace());
        }
    }

    public AttributeGroupDecl getAttributeGroup(int fingerprint) {
        return (AttributeGroupDecl) attributeGroups.get(fingerprint);
    }

    public Iterator iterateAttributeGroups() {
        return attributeGroups.valueIterator();
    }

    public void addAttributeGroup(AttributeGroupDecl attributeGroup) {
        if (attributeGroups.put(attributeGroup.getFingerprint(), attributeGroup) != attributeGroup) {
            addComponent(attributeGroup);
            targetNamespaces.add(attributeGroup.getTargetNamespace());
        }
    }

    public ModelGroupDefinition getGroup(int fingerprint) {
        return (ModelGroupDefinition) groups.get(fingerprint);
    }

    public Iterator iterateModelGroups() {
        return groups.valueIterator();
    }

    public void addGroup(ModelGroupDefinition group) {
        if (groups.put(group.getFingerprint(), group) != group) {
            addComponent(group);
            targetNamespaces.add(group.getTargetNamespace());
        }
    }

    public SchemaType getSchemaType(int fingerprint) {
        // first look for built-in types
        if (fingerprint < 1024) {
            SchemaType type = BuiltInType.getSchemaType(fingerprint);
            if (type != null) return type;
        }
        // then look in the table for user schema components
        return (SchemaType) types.get(fingerprint);
    }

    public SimpleType getSimpleType(int fingerprint) {
        SchemaType t = getSchemaType(fingerprint);
        if (t instanceof SimpleType) {
            return (SimpleType) t;
        } else {
            return null;
        }
    }

    public Iterator iterateTypes() {
        return types.valueIterator();
    }

    public void addType(SchemaType type) {
        int fp = type.getFingerprint();
        // Only user-defined types are queued for fixup and contribute a target namespace. Any
        // other type is stored but nothing more.
        if (types.put(fp, type) != type && type instanceof UserSchemaComponent) {
            addComponent(((UserSchemaComponent)type));
            targetNamespaces.add(type.getTargetNamespace());
        }
    }

    public void addAnonymousType(SchemaType type) {
        // Unlike addType, this neither queues the type for fixup nor records a target namespace.
        anonymousTypes.put(type.getFingerprint(), type);
    }

    public SchemaType getType(int fingerprint) {
        SchemaType type = getSchemaType(fingerprint);
        if (type == null) {
            // Anonymous types are reachable only through this method, because getSchemaType never
            // searches anonymousTypes. Entries found here are cast to UserDefinedType.
            type = (UserDefinedType) anonymousTypes.get(fingerprint);
        }
        return type;
    }

    /**
     * Register an extension of a built-in type. That is, a complex type derived from a simple
     * built-in type such as xs:string. Strangely, this needs to be registered in order to provide
     * a correct result from fn:type-available().
     * @param fp A fake fingerprint allocated for the built-in type xs:string, xs:integer,
     * or whatever.
     * @param extension the complex type definition
     */

    public void registerExtensionOfBuiltInType(int fp, UserComplexType extension) {
        if (extensionsOfBuiltInTypes == null) {
            extensionsOfBuiltInTypes = new IntHashMap(20);
        }
        // Types are kept per fingerprint in a set, so registering the same type twice has no
        // effect.
        Set set = (Set) extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            set = new HashSet(4);
            extensionsOfBuiltInTypes.put(fp, set);
        }
        set.add(extension);
    }

    /**
     * Get all the user-defined complex types that extend a given built-in type.
     * @param fp the fingerprint under which the built-in type such as xs:string was registered
     * @return the set of user-defined types derived by extension from this type, else an empty set
     */

    public Set getExtensionsOfBuiltInType(int fp) {
        if (extensionsOfBuiltInTypes == null) {
            // EMPTY_SET is immutable. When a set is registered, the live set itself is returned,
            // so changes made by the caller alter the registry.
            return Collections.EMPTY_SET;
        }
        Set set = (Set) extensionsOfBuiltInTypes.get(fp);
        if (set == null) {
            return Collections.EMPTY_SET;
        } else {
            return set;
        }
    }

    public void addElementDecl(ElementDecl elementDecl) {
        if (elements.put(elementDecl.getFingerprint(), elementDecl) != elementDecl) {
            addComponent(elementDecl);
            targetNamespaces.add(elementDecl.getTargetNamespace());
        }
    }

    public ElementDecl getElementDecl(int fingerprint) {
        return (ElementDecl) elements.get(fingerprint);
    }

    public Iterator iterateElementDeclarations() {
        return elements.valueIterator();
    }

    public void addNotation(Notation notation) {
        if (notations == null) {
            notations = new IntHashMap(20);
        }
        if (notations.put(notation.getFingerprint(), notation) != notation) {
            addComponent(notation);
            targetNamespaces.add(notation.getTargetNamespace());
        }
    }

    public Notation getNotation(int fingerprint) {
        if (notations == null) {
            return null;
        } else {
            return (Notation)notations.get(fingerprint);
        }
    }

    public Iterator iterateNotations() {
        if (notations == null) {
            // Returns an empty iterator when no notation was ever added.
            return Collections.EMPTY_LIST.iterator();
        } else {
            return notations.valueIterator();
        }
    }

    /**
    * Add a new simple type definition to this schema, replacing any type with the same name
    * @param simpleType the new simple type definition
    */

    public void addSimpleType(SimpleTypeDefinition simpleType)
                throws SchemaException {
        int fingerprint = simpleType.getFingerprint();
        if (types.put(fingerprint, simpleType) != simpleType) {
            addComponent(simpleType);
            targetNamespaces.add(simpleType.getTargetNamespace());
        }
    }

    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (identityConstraints == null) {
            identityConstraints = new IntHashMap(20);
        }
        if (identityConstraints.put(constraint.getFingerprint(), constraint) != constraint) {
            addComponent(constraint);
            targetNamespaces.add(constraint.getTargetNamespace());
        }
    }

    public IdentityConstraint getIdentityConstraint(int fingerprint) {
        if (identityConstraints == null) {
            return null;
        } else {
            return (IdentityConstraint) identityConstraints.get(fingerprint);
        }
    }

    public Iterator iterateIdentityConstraints() {
        if (identityConstraints == null) {
            return Collections.EMPTY_LIST.iterator();
        } else {
            return identityConstraints.valueIterator();
        }
    }

    public Set getTargetNamespaces() {
        // This is the live set, so additions made by the caller become part of the schema's
        // namespaces.
        return targetNamespaces;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    /**
     * Copy this schema into another schema. This has the effect of merging a new
     * schema document into the previous schema
     * @param destination the PreparedSchema into which this PreparedSchema
     * is copied
     * @param compiler used to report any errors found
     * @exception throws SchemaException if the schema contains duplicate definitions,
     * where the definitions are not identical
     */

    public void copyTo(PreparedSchema destination, SchemaCompiler compiler) throws SchemaException {
        // The whole check runs before anything is copied, so a check that throws leaves the
        // destination unchanged.
        checkConsistency(destination, compiler);
        copyWithoutChecking(destination);
    }

    /**
     * Copy this schema into another schema. This has the effect of merging a new
     * schema document into the previous schema. The consistency of the new schema
     * is assumed to have already been checked. (Also, no error listener is provided)
     * @param destination the PreparedSchema into which this PreparedSchema
     * is copied
     */

    private void copyWithoutChecking(PreparedSchema destination) {
        IntIterator iter = types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType type = (SchemaType) types.get(fp);
            destination.addType(type);
        }
        // addAnonymousType does not queue these types. They reach the destination's fixup queue
        // only through the component copy below.
        Iterator viter = anonymousTypes.valueIterator();
        while (viter.hasNext()) {
            UserDefinedType type = (UserDefinedType) viter.next();
            destination.addAnonymousType(type);
        }
        viter = elements.valueIterator();
        while (viter.hasNext()) {
            ElementDecl decl = (ElementDecl) viter.next();
            destination.addElementDecl(decl);
        }
        viter = attributes.valueIterator();
        while (viter.hasNext()) {
            AttributeDecl decl = (AttributeDecl) viter.next();
            destination.addAttributeDecl(decl);
        }
        viter = groups.valueIterator();
        while (viter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition) viter.next();
            destination.addGroup(decl);
        }
        viter = attributeGroups.valueIterator();
        while (viter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl) viter.next();
            destination.addAttributeGroup(decl);
        }
        if (notations != null) {
            viter = notations.valueIterator();
            while (viter.hasNext()) {
                Notation decl = (Notation) viter.next();
                destination.addNotation(decl);
            }
        }
        if (identityConstraints != null) {
            viter = identityConstraints.valueIterator();
            while (viter.hasNext()) {
                IdentityConstraint decl = (IdentityConstraint) viter.next();
                destination.addIdentityConstraint(decl);
            }
        }
        // Copy the components that need fixups and validation
        HashSet destinationComponents = new HashSet();   // list of components already in the destination
        // The add calls above have already queued newly added components in the destination.
        // Collecting its queue into a set lets the loop below append only the components still
        // missing, without duplicates.
        if (destination.components != null) {
            Iterator it = destination.components.iterator();
            while (it.hasNext()) {
                destinationComponents.add(it.next());
            }
        }
        if (components != null) {
            viter = components.iterator();
            while (viter.hasNext()) {
                UserSchemaComponent comp = (UserSchemaComponent) viter.next();
                if (!destinationComponents.contains(comp)) {
                    destination.addComponent(comp);
                }
            }
        }
        if (extensionsOfBuiltInTypes != null) {
            IntIterator ii = extensionsOfBuiltInTypes.keyIterator();
            while (ii.hasNext()) {
                int fp = ii.next();
                // Registration keeps a set per fingerprint, so a type already registered in the
                // destination is not added twice.
                Set extensions = getExtensionsOfBuiltInType(fp);    // a set of UserComplexType
                Iterator typeIterator = extensions.iterator();
                while (typeIterator.hasNext()) {
                    UserComplexType type = (UserComplexType)typeIterator.next();
                    destination.registerExtensionOfBuiltInType(fp, type);
                }
            }
        }
    }

    /**
     * Check that the components of this schema do not conflict with components
     * of the same name already present in another schema
     * @param destination the PreparedSchema into which this PreparedSchema
     * is to be copied
     * @param compiler is used to report any errors found
     * @exception throws SchemaException if the schema contains duplicate definitions,
     * where the definitions are not identical
     */

    private void checkConsistency(PreparedSchema destination, SchemaCompiler compiler)
            throws SchemaException {

        IntIterator iter = types.keyIterator();
        while (iter.hasNext()) {
            int fp = iter.next();
            SchemaType type = (SchemaType) types.get(fp);
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            // Named types are compared with isSameType, so an identical redefinition from another
            // document is accepted. The new type is passed as the error location only when it
            // carries one.
            if (existing != null && !type.isSameType(existing)) {
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator)existing);
                }
                compiler.error("Duplicate type " + Err.wrap(type.getDisplayName()) + loc,
                        (type instanceof SourceLocator ? (SourceLocator)type : null));
            }
        }
        Iterator viter = anonymousTypes.valueIterator();
        while (viter.hasNext()) {
            UserDefinedType type = (UserDefinedType) viter.next();
            SchemaType existing = destination.getSchemaType(type.getFingerprint());
            if (existing != null && !type.isSameType(existing)) {
                String loc = "";
                if (existing instanceof SourceLocator) {
                    loc = existingLocation((SourceLocator)existing);
                }
                compiler.error("Duplicate type " + Err.wrap(type.getName()) + loc, type);
            }
        }
        viter = elements.valueIterator();
        while (viter.hasNext()) {
            ElementDecl decl = (ElementDecl) viter.next();
            ElementDecl existing = destination.getElementDecl(decl.getFingerprint());
            if (existing != null && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate element declaration " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) + loc, decl);
            }
        }
        viter = attributes.valueIterator();
        while (viter.hasNext()) {
            AttributeDecl decl = (AttributeDecl) viter.next();
            AttributeDecl existing = destination.getAttributeDecl(decl.getFingerprint());
            if (existing != null && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate attribute declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
            }
        }
        viter = groups.valueIterator();
        while (viter.hasNext()) {
            ModelGroupDefinition decl = (ModelGroupDefinition) viter.next();
            ModelGroupDefinition existing = destination.getGroup(decl.getFingerprint());
            if (existing != null && !existing.isSameGroup(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate group declaration " + Err.wrap(decl.getName()) + loc, decl);
            }
        }
        viter = attributeGroups.valueIterator();
        while (viter.hasNext()) {
            AttributeGroupDecl decl = (AttributeGroupDecl) viter.next();
            AttributeGroupDecl existing = destination.getAttributeGroup(decl.getFingerprint());
            if (existing != null && !existing.isSameDeclaration(decl)) {
                String loc = existingLocation(existing);
                compiler.error("Duplicate attribute group declaration " + Err.wrap(decl.getDisplayName()) + loc, decl);
            }
        }
        if (notations != null) {
            viter = notations.valueIterator();
            while (viter.hasNext()) {
                Notation decl = (Notation) viter.next();
                Notation existing = destination.getNotation(decl.getFingerprint());
                // Notations and identity constraints conflict by object identity alone. A distinct
                // object with the same fingerprint is reported even if its content matches.
                if (existing != null && existing != decl) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate notation declaration " + Err.wrap(decl.getName()) + loc, decl);
                }
            }
        }
        if (identityConstraints != null) {
            viter = identityConstraints.valueIterator();
            while (viter.hasNext()) {
                IdentityConstraint decl = (IdentityConstraint) viter.next();
                IdentityConstraint existing = destination.getIdentityConstraint(decl.getFingerprint());
                if (existing != null && existing != decl) {
                    String loc = existingLocation(existing);
                    compiler.error("Duplicate identity constraint name " + Err.wrap(decl.getName()) + loc, decl);
                }
            }
        }
    }

    private String existingLocation(SourceLocator existing) {
        if (existing.getLineNumber() < 1) {
            // if the existing component has no location, it is treated as coming
            // from a directly imported component
            return " - previously defined in directly imported component";
        }
        return " - previously defined on line " + existing.getLineNumber()
                        + " of " + existing.getSystemId();
    }

    /**
     * Validate this schema
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException, ValidationException {
        boolean result = true;
        // Fixup errors are thrown from here, before substitution groups or component validation
        // run; in that case the fixup queue is kept. A run that gets past this point clears the
        // queue whether or not validation succeeds.
        fixupComponentReferences(compiler);

        // Call fixupSubstitutionGroup() on all element declarations. This in turn
        // checks that all elements in the substitution group have a consistent type.

        Iterator iter = elements.valueIterator();
        while (iter.hasNext()) {
            ElementDecl elementDecl = (ElementDecl) iter.next();
            // This runs only after all references have been fixed up, since fixup errors throw
            // before this point.
            elementDecl.fixupSubstitutionGroup(compiler);
        }

        // Now go and validate all the individual user-defined components
        if (components != null) {
            iter = components.iterator();
            while (iter.hasNext()) {
                UserSchemaComponent s = (UserSchemaComponent) iter.next();
                // &= does not short-circuit, so every component is still validated and reports its
                // own errors after an earlier failure. Once result is false, only the type-table
                // update below and the later steps are skipped.
                result &= s.validate(compiler);
                if (result && s instanceof SimpleTypeDefinition) {
                    // update the type table with the validated definitions of simple types,
                    // because the non-validated version may not be complete
                    UserSimpleType st = ((SimpleTypeDefinition)s).getSimpleType();
                    int fp = st.getFingerprint();
                    // Replaces the entry stored by addSimpleType with its validated UserSimpleType
                    // under the same fingerprint, so lookups made after validation see the
                    // finished type. A definition that is no longer in the table (a type replaced
                    // by xs:redefine) leaves the entry alone.
                    if (types.get(fp) == s) {
                        types.put(fp, st);
                    }
                }
            }
        }

        // Type-check the XPath expressions within the identity constraints

        if (result) {
            // The XPath expressions of identity constraints are type-checked only when every
            // component validated.
            compiler.typeCheckIdentityConstraints();
        }

        // Now remove the no-longer-needed list of components awaiting fixup and validation
        components = null;

        // add the schema to the configuration
        if (result) {
            // Only a fully valid schema is registered with the configuration. Component validation
            // failures make this method return false rather than throw.
            config.addSchema(this);
        }

        return result;
    }

    /**
     * Get the schema component referred to by a ComponentReference.
     * @return The referenced SchemaComponent, or null if it cannot be found (after reporting an error)
     * @throws SchemaException if the error reported for a missing component is fatal
     */

    public static SchemaComponent validateReference(ComponentReference ref, SchemaCompiler compiler)
            throws SchemaException {
        ref.tryToResolve(compiler);
        // An unresolved reference is reported to the compiler and null is returned, so callers
        // must handle null unless compiler.error throws.
        if (ref.isResolved()) {
            return ref.getTarget();
        } else {
            String componentType = SymbolSpace.getSymbolSpaceName(ref.getSymbolSpace());
            compiler.error("The " + componentType + ' ' +
                Err.wrap(compiler.getNamePool().getDisplayName(ref.getFingerprint())) +
                " is referenced, but has not been declared",
                ref);
            return null;
        }
    }

    /**
     * Merge two PreparedSchemas into a new PreparedSchema
     * @param ps1 The first PreparedSchema to be merged
     * @param ps2 The second PreparedSchema to be merged
     * @return A PreparedSchema in which the components defined in ps1 and ps2
     * are combined, provided that there are no conflicts between them
     */

    public static PreparedSchema merge(PreparedSchema ps1, PreparedSchema ps2)
            throws SchemaException {

        // The comparison is by identity, so both schemas must hold the same configuration object.
        // Its NamePool is then used to display names in error messages.
        if (ps1.config != ps2.config) {
            throw new SchemaException("The two schemas to be merged must use the same SchemaAwareConfiguration");
        }

        NamePool pool = ps1.config.getNamePool();
        // Every map this constructor allocates is replaced by the combine calls below.
        PreparedSchema result = new PreparedSchema(ps1.config);

        result.attributes = combine(ps1.attributes, ps2.attributes, pool, "Attribute declaration");

        result.attributeGroups = combine(ps1.attributeGroups, ps2.attributeGroups, pool, "Attribute group");

        result.groups = combine(ps1.groups, ps2.groups, pool, "Model group");

        result.types = combine(ps1.types, ps2.types, pool, "Type");

        result.anonymousTypes = combine(ps1.anonymousTypes, ps2.anonymousTypes, pool, "Anonymous type");

        result.elements = combine(ps1.elements, ps2.elements, pool, "Element declaration");

        result.notations = combine(ps1.notations, ps2.notations, pool, "Notation");

        result.identityConstraints = combine(ps1.identityConstraints, ps2.identityConstraints, pool, "Identity constraint");

        // The two queues are concatenated without removing duplicates, so a component queued in
        // both schemas appears twice.
        if (ps1.components != null || ps2.components != null) {
            result.components = new ArrayList((ps1.components == null ? 0 : ps1.components.size()) +
                (ps2.components == null ? 0 : ps2.components.size()));
            if (ps1.components != null) {
                result.components.addAll(ps1.components);
            }
            if (ps2.components != null) {
                result.components.addAll(ps2.components);
            }
        }

        result.targetNamespaces.addAll(ps1.targetNamespaces);
        result.targetNamespaces.addAll(ps2.targetNamespaces);

        return result;
    }

    /**
     * Combine two hash maps. Components with the same key must be the same objects
     * or come from the same location
     * @param m1 the first map
     * @param m2 the second map
     * @param pool the namepool
     * @param kind A string identifying the kind of object in the map, for use in generating
     * error messages (e.g. "Attribute declaration") if conflicting definitions are encountered
     * @return the combined map; if either map is null, the other map is returned
     */

    private static IntHashMap combine(IntHashMap m1, IntHashMap m2, NamePool pool, String kind)
            throws SchemaException {

        if (m1 == null) {
            // When one map is null, the other map itself is returned, not a copy. The merged
            // schema then shares that map with the input schema, and later additions through
            // either one affect both. If both maps are null, the result is null.
            return m2;
        }
        if (m2 == null) {
            return m1;
        }
        // The capacity assumes the maps share no keys; shared keys just leave spare room.
        IntHashMap result = new IntHashMap(m1.size() + m2.size());
        IntIterator i1 = m1.keyIterator();
        while (i1.hasNext()) {
            int k1 = i1.next();
            Object v1 = m1.get(k1);
            Object v2 = m2.get(k1);
            // Two different objects under one key are accepted only when their location strings
            // match. For example, two entries both at "line 12 of a.xsd" pass, while "line 12 of
            // a.xsd" against "line 40 of b.xsd" throws. Objects that are not SchemaStructure are
            // described by class name, so two of the same class always pass.
            if (v2 != null && v2 != v1) {
                String loc1 = v1.getClass().getName();
                if (v1 instanceof SchemaStructure) {
                    loc1 = "line " + ((SchemaStructure)v1).getLineNumber() + " of " +
                        ((SchemaStructure)v1).getSystemId();
                }
                String loc2 = v2.getClass().getName();
                if (v2 instanceof SchemaStructure) {
                    loc2 = "line " + ((SchemaStructure)v2).getLineNumber() + " of " +
                        ((SchemaStructure)v2).getSystemId();
                }
                if (!loc1.equals(loc2)) {
                    throw new SchemaException(kind + " " + pool.getDisplayName(k1) +
                            " is defined in more than one schema document" +
                            " (" + loc1 + ", " + loc2 + ")");
                }
            }
            result.put(k1, v1);
        }
        IntIterator i2 = m2.keyIterator();
        while (i2.hasNext()) {
            int k2 = i2.next();
            // Because m2 is copied second, m2's value is the one kept for any key present in both
            // maps.
            result.put(k2, m2.get(k2));
        }
        return result;
    }
}
