/*
 * Represents one element declaration and carries it through the compile passes. fixup resolves the
 * substitution group head, the type reference and the identity constraints. fixupSubstitutionGroup
 * registers the element with every head above it and checks type derivation, validate checks the
 * type and any fixed or default value, and elaborate and serialize follow. The type comes from the
 * type reference, else from the substitution group head, else xs:anyType. fixupStatus and
 * validationStatus use 0 for not started, 2 for in progress, 3 for succeeded and 4 for failed, so
 * each pass runs once and cycles end.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyType;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * An element declaration: name, type (by reference), fixed or default value, nillable,
 * abstract, substitution group and identity constraints.
 */

public class ElementDecl extends SchemaStructure
        implements SchemaDeclaration, SchemaComponent, Term, UserSchemaComponent, SerializableSchemaComponent {

    private boolean global;
    /**
     * Null when no type was given; getType then falls back to the head's type or to xs:anyType.
     */
    private TypeReference typeReference;
    private String fixedValue;
    private String defaultValue;
    /**
     * Typed fixed value cached by getFixedValue and excluded from serialization.
     */
    private transient Value typedFixedValue;
    /**
     * Captured with the fixed or default value so that QName values can be read and written with
     * their prefixes.
     */
    private NamespaceResolver namespaceResolver;
    private boolean nillable;
    private boolean isAbstract;
    private int block;
    /**
     * A bit mask like block; bit 16 on a head stops other elements substituting for it, as
     * fixupSubstitutionGroup reports.
     */
    private int finalProhibitions;
    /**
     * The head named in the declaration; fixup resolves it into substitutionGroupOwner.
     */
    private ComponentReference substitutionGroupHead;
    /**
     * The resolved head. It is set by fixup, or directly when a compiled schema is loaded, and is
     * cleared if the group turns out to be circular.
     */
    private ElementDecl substitutionGroupOwner;
    /**
     * Filled by fixupSubstitutionGroup on each member. Indirect members appear too, because a
     * member is added to every head up its chain.
     */
    private Set substitutionGroupMembers = new LinkedHashSet(4);   // in declaration order, for messages
    /**
     * Created on the first add; null means there are no constraints. typeAlternatives follows the
     * same rule.
     */
    private List identityConstraints;
    private List typeAlternatives;
    private int fixupStatus = 0;
    private int validationStatus = 0;
    /**
     * Guards elaborate so that this declaration elaborates its type only once.
     */
    private boolean elaborated;

    public ElementDecl(SchemaAwareConfiguration config, SourceLocator locator) {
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
     * Set the type directly (an anonymous type, or a built-in type)
     */

    public void setType(SchemaType type) {
        // The reference is bound at once rather than resolved by name later.
        typeReference = new TypeReference(type.getFingerprint(), getConfiguration(), this);
        typeReference.setTarget(type);
    }

    /**
     * Get the type: the declared type, else the type of the substitution group head, else xs:anyType
     * @throws UnresolvedReferenceException if the type reference has not been resolved
     */

    public SchemaType getType() throws UnresolvedReferenceException {
        if (typeReference != null) {
            return typeReference.getTarget();
        }
        // The check against this stops a self-head from recursing forever.
        if (substitutionGroupOwner != null && substitutionGroupOwner != this) {
            return substitutionGroupOwner.getType();
        }
        return AnyType.getInstance();
    }

    public void setFixedValue(String value) {
        fixedValue = value;
    }

    public void setDefaultValue(String value) {
        defaultValue = value;
    }

    /** The lexical form of the fixed value, or null */
    public String getFixedValueLexicalForm() {
        return fixedValue;
    }

    /**
     * A fixed value also acts as the default.
     */
    public String getDefaultValue() {
        return (defaultValue != null ? defaultValue : fixedValue);
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        namespaceResolver = resolver;
    }

    /**
     * Get the fixed value as a typed value of the element's simple content type (else untyped), or null
     */

    public Value getFixedValue() {
        if (fixedValue == null) {
            return null;
        }
        if (typedFixedValue == null) {
            // Typed against the simple type, or against the simple content of a complex type; with
            // no such type the cache stays null.
            typedFixedValue = typedValue(getSimpleContentType(), fixedValue, namespaceResolver);
        }
        // With no simple content type, the fixed value is returned as an untyped atomic value,
        // created anew on each call.
        return (typedFixedValue == null && getSimpleContentType() == null ?
                new UntypedAtomicValue(fixedValue) : typedFixedValue);
    }

    private SimpleType getSimpleContentType() {
        SchemaType t = getType();
        if (t instanceof SimpleType) {
            return (SimpleType)t;
        } else if (t instanceof UserComplexType && ((UserComplexType)t).isSimpleContent()) {
            return ((UserComplexType)t).getSimpleContentType();
        }
        return null;
    }

    public boolean isNillable() {
        return nillable;
    }

    public void setNillable(boolean nillable) {
        this.nillable = nillable;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    /** The blocked substitutions (bits: 1 restriction, 2 extension, 16 substitution) */
    public int getBlock() {
        return block;
    }

    public void setBlock(int block) {
        this.block = block;
    }

    public int getFinal() {
        return finalProhibitions;
    }

    public void setFinal(int finalProhibitions) {
        this.finalProhibitions = finalProhibitions;
    }

    /**
     * Set the head of the substitution group by name
     */

    public void setSubstitutionGroupHead(int nameCode) {
        // The reference uses this declaration as its locator, so errors about the head point here.
        substitutionGroupHead = new ComponentReference(SymbolSpace.ELEMENT, nameCode, getConfiguration());
        substitutionGroupHead.setLocator(this);
    }

    /**
     * Set the head of the substitution group directly (used when loading a compiled schema)
     */

    public void setSubstitutionGroupOwner(ElementDecl head) {
        substitutionGroupOwner = head;
    }

    public ComponentReference getSubstitutionGroupHead() {
        return substitutionGroupHead;
    }

    public ElementDecl getSubstitutionGroupOwner() {
        return substitutionGroupOwner;
    }

    public Set getSubstitutionGroupMembers() {
        return substitutionGroupMembers;
    }

    public void addSubstitutionGroupMember(ElementDecl member) {
        substitutionGroupMembers.add(member);
    }

    public void addIdentityConstraint(IdentityConstraint constraint) {
        if (identityConstraints == null) {
            identityConstraints = new ArrayList(4);
        }
        identityConstraints.add(constraint);
    }

    public List getIdentityConstraints() {
        // Returns a shared immutable empty list when nothing was added, so callers must not add to
        // the result.
        return (identityConstraints == null ? Collections.EMPTY_LIST : identityConstraints);
    }

    public void addTypeAlternative(TypeAlternative alternative) {
        if (typeAlternatives == null) {
            typeAlternatives = new ArrayList(4);
        }
        typeAlternatives.add(alternative);
    }

    public List getTypeAlternatives() {
        return (typeAlternatives == null ? Collections.EMPTY_LIST : typeAlternatives);
    }

    /**
     * Resolve the type reference, the substitution group head and the identity constraints
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (fixupStatus != 0) {
            return fixupStatus != 4;
        }
        // Marked as in progress before recursing, so a cycle through heads or types returns true
        // instead of looping.
        fixupStatus = 2;
        boolean ok = true;
        if (substitutionGroupHead != null) {
            ElementDecl head = (ElementDecl)PreparedSchema.validateReference(substitutionGroupHead, compiler);
            if (head == null) {
                ok = false;
            } else {
                // Set before the head's own fixup, so getType on this element can fall back to the
                // head's type.
                substitutionGroupOwner = head;
                ok &= head.fixup(compiler);
            }
        }
        if (typeReference != null) {
            SchemaComponent t = PreparedSchema.validateReference(typeReference, compiler);
            if (t == null) {
                ok = false;
            } else if (t instanceof UserDefinedType) {
                ok &= ((UserDefinedType)t).fixup(compiler);
            }
        }
        if (identityConstraints != null) {
            for (int i = 0; i < identityConstraints.size(); i++) {
                // The &= keeps checking the remaining constraints after a failure, so each one
                // reports its own errors.
                ok &= ((IdentityConstraint)identityConstraints.get(i)).fixup(compiler);
            }
        }
        fixupStatus = (ok ? 3 : 4);
        return ok;
    }

    /**
     * Add this element to the substitution groups of all its heads, checking that its type
     * is validly derived from the type of the head
     */

    public void fixupSubstitutionGroup(SchemaCompiler compiler) throws SchemaException {
        // Walks up from the direct head and adds this element as a member of each head, so every
        // head also learns about its indirect members. Example: if c's head is b and b's head is
        // a, c is added to b and then to a.
        ElementDecl head = substitutionGroupOwner;
        Set seen = new HashSet(4);
        seen.add(this);
        while (head != null) {
            // The set already contains this element, so a chain that leads back here, or into any
            // other loop, is caught before a head is visited twice.
            if (!seen.add(head)) {
                compiler.error("The substitution group of element " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                        " is circular", this);
                // Clearing the owner stops getType and later passes from following the loop.
                substitutionGroupOwner = null;
                return;
            }
            // This error is reported but does not stop the element from being added to the head's
            // members.
            if ((head.getFinal() & 16) != 0) {
                compiler.error("Element " + Err.wrap(head.getDisplayName(), Err.ELEMENT) +
                        " does not allow substitution", this);
            }
            head.addSubstitutionGroupMember(this);
            head = head.getSubstitutionGroupOwner();
        }
        // Derivation is checked only against the direct head, and only when this element declares
        // its own type; otherwise getType returns the head's type anyway.
        if (substitutionGroupOwner != null && typeReference != null) {
            try {
                SchemaType type = getType();
                SchemaType headType = substitutionGroupOwner.getType();
                // Only the restriction and extension bits of the head's final value are passed on
                // as blocked derivations.
                type.checkTypeDerivationIsOK(headType, substitutionGroupOwner.getFinal() &
                        (UserDefinedType.DERIVATION_RESTRICTION | UserDefinedType.DERIVATION_EXTENSION));
            } catch (SchemaException e) {
                compiler.error("The type of element " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                        " is not validly derived from the type of its substitution group head. " +
                        e.getMessage(), this);
            } catch (UnresolvedReferenceException e) {
                // already reported at fixup
            }
        }
    }

    /**
     * Check the type, and the fixed or default value against the type
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A pass already in progress (reached through a cycle) or one that succeeded returns true;
        // a failed one returns false.
        if (validationStatus == 2 || validationStatus == 3) {
            return true;
        } else if (validationStatus == 4) {
            return false;
        }
        validationStatus = 2;
        boolean ok = true;
        SchemaType type;
        try {
            type = getType();
        } catch (UnresolvedReferenceException e) {
            // The failure is recorded so that later calls return false without reporting again.
            compiler.error(e.getMessage(), this);
            validationStatus = 4;
            return false;
        }
        if (type instanceof UserSchemaComponent) {
            ok = ((UserSchemaComponent)type).validate(compiler);
        }
        // Having both values is an error, even though getDefaultValue would prefer the default.
        if (fixedValue != null && defaultValue != null) {
            compiler.error("Element " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                    " cannot have both a fixed and a default value", this);
            ok = false;
        }
        String value = (fixedValue != null ? fixedValue : defaultValue);
        // The value is checked only if the type itself validated, so one fault does not produce
        // follow-on errors.
        if (ok && value != null) {
            SimpleType st = getSimpleContentType();
            if (st == null) {
                // The effective content particle is built so that mixed content allows a value
                // only when the particle can match no child elements.
                Particle p = (type instanceof UserComplexType ?
                        ((UserComplexType)type).makeExtendedParticle(compiler) : null);
                // Text is allowed for xs:anyType, or for mixed complex content whose particle is
                // absent or emptiable. Example: a mixed type with content (a?) accepts a default
                // value, but one with (a) does not.
                boolean textAllowed = type == AnyType.getInstance() ||
                        (type instanceof UserComplexType && ((UserComplexType)type).isMixedContent() &&
                        (p == null || p.isEmptiable()));
                if (!textAllowed) {
                    compiler.error("Element " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                            " cannot have a fixed or default value, because its type does not allow text content", this);
                    ok = false;
                }
            } else {
                // Checked against the simple type with the captured namespace resolver, so a QName
                // value resolves its prefix.
                ValidationFailure err = st.validateContent(value, namespaceResolver,
                        getConfiguration().getNameChecker());
                if (err != null) {
                    compiler.error("The " + (fixedValue != null ? "fixed" : "default") + " value " +
                            Err.wrap(value) + " of element " + Err.wrap(getDisplayName(), Err.ELEMENT) +
                            " is not valid against its type. " + err.getMessage(), this);
                    ok = false;
                }
            }
        }
        // These run even if earlier checks failed, so every constraint reports its own errors.
        if (identityConstraints != null) {
            for (int i = 0; i < identityConstraints.size(); i++) {
                ok &= ((IdentityConstraint)identityConstraints.get(i)).validate(compiler);
            }
        }
        validationStatus = (ok ? 3 : 4);
        return ok;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        if (elaborated) {
            return;
        }
        elaborated = true;
        // Elaboration is passed on to user-defined types; other types need none here.
        SchemaType type = getType();
        if (type instanceof UserSchemaComponent) {
            ((UserSchemaComponent)type).elaborate(compiler);
        }
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("element");
        if (fixedValue != null || defaultValue != null) {
            serializer.emitNamespaceContext(namespaceResolver);    // for a QName value
        }
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializeName(serializer);
        // getType throws UnresolvedReferenceException if the type is unbound, so the type must be
        // resolved before serialization.
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        if (global) {
            serializer.emitAttribute("global", "true");
        }
        if (substitutionGroupOwner != null) {
            // The resolved head is written by its id; a head name that was never resolved is not
            // written.
            serializer.emitAttribute("substitutionGroup", serializer.getId(substitutionGroupOwner, false));
        }
        if (nillable) {
            serializer.emitAttribute("nillable", "true");
        }
        if (isAbstract) {
            serializer.emitAttribute("abstract", "true");
        }
        // block and final are written as numeric bit masks, and only when non-zero.
        if (block != 0) {
            serializer.emitAttribute("block", "" + block);
        }
        if (finalProhibitions != 0) {
            serializer.emitAttribute("final", "" + finalProhibitions);
        }
        serializer.emitAttribute("fixed", fixedValue);
        serializer.emitAttribute("default", defaultValue);
        if (identityConstraints != null) {
            // Constraints are written as references to their ids, not inline.
            for (Iterator iter = identityConstraints.iterator(); iter.hasNext();) {
                IdentityConstraint ic = (IdentityConstraint)iter.next();
                serializer.startElement("identityConstraintRef");
                serializer.emitAttribute("ref", serializer.getId(ic, false));
                serializer.endElement();
            }
        }
        if (typeAlternatives != null) {
            for (Iterator iter = typeAlternatives.iterator(); iter.hasNext();) {
                ((TypeAlternative)iter.next()).serialize(serializer);
            }
        }
        serializer.endElement();
    }

    public String toString() {
        return "element " + getDisplayName();
    }
}
