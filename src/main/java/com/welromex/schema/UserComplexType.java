/*
 * Models a user-defined complex type and derives what validation needs from it: the effective
 * content model, the combined attribute uses and a deterministic automaton. The expected order is
 * fixup to resolve references, then validate, which checks derivation rules and records status 2
 * while running, 3 when valid and 4 when invalid, then compile, which builds the automaton and
 * checks a restriction against the base's automaton. The extended particle and combined attribute
 * group are computed from the base chain on demand and cached only once the status is 3, so values
 * computed during validation are rebuilt later. The nested ContentModelBuilder turns a particle
 * into the automaton.
 */
package com.welromex.schema;

import com.welromex.fsa.AutomatonState;
import com.welromex.fsa.Edge;
import com.welromex.fsa.FiniteStateMachine;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * A user-defined complex type: content model, attributes, mixed or simple content,
 * assertions, derivation checks, and the compilation of the content model into a
 * finite state machine.
 */

public class UserComplexType extends UserDefinedType
        implements ComplexType, UserSchemaComponent, SerializableSchemaComponent {

    private boolean isAbstract;
    private boolean mixed;
    private boolean simpleContent;
    /**
     * When set, names the simple type of the content directly and takes precedence over the simple
     * content of the base.
     */
    private TypeReference simpleContentTypeReference;
    private Particle particle;
    private AttributeGroupDecl attributeGroup;
    /**
     * Created on first addAssertion; insertion order is kept and an assertion added twice is
     * stored once.
     */
    private Set assertions;
    /**
     * Caches for makeExtendedParticle and getCombinedAttributeGroup; setParticle and
     * setAttributeGroup clear them, and they are filled only when the type is valid.
     */
    private transient Particle extendedParticle;
    private transient AttributeGroupDecl combinedAttributeGroup;
    /**
     * Stays null for simple content, an xs:all content model, or when compilation failed or has
     * not run.
     */
    private FiniteStateMachine fsm;
    /**
     * 0 not compiled, 2 compiling, 3 compiled, 4 failed; any non-zero value stops compile from
     * running again.
     */
    private int compileStatus = 0;
    /**
     * Set only after the inherited fixup succeeds, so a failed fixup is retried on a later call,
     * while a recursive reference back to this type during the rest of fixup returns at once.
     */
    private boolean fixupDone;
    /**
     * Set before recursing into the base and the parts, so a cycle through this type ends here.
     */
    private boolean elaborated;

    public UserComplexType(SchemaAwareConfiguration config, SourceLocator locator) {
        setConfiguration(config);
        setLocator(locator);
    }

    public boolean isSimpleType() {
        return false;
    }

    public boolean isComplexType() {
        return true;
    }

    public boolean isAbstract() {
        return isAbstract;
    }

    public void setAbstract(boolean isAbstract) {
        this.isAbstract = isAbstract;
    }

    public boolean isMixedContent() {
        return mixed;
    }

    public void setMixedContent(boolean mixed) {
        this.mixed = mixed;
    }

    /**
     * Ask whether the type has simple content (declared, or derived from a simple type or
     * a complex type with simple content)
     */

    public boolean isSimpleContent() {
        // An explicit flag or content type settles it; otherwise simple content is inherited from
        // a simple base or from a complex base that has simple content.
        if (simpleContent || simpleContentTypeReference != null) {
            return true;
        }
        SchemaType base = getBaseType();
        return base instanceof SimpleType ||
                (base instanceof UserComplexType && base != this && ((UserComplexType)base).isSimpleContent());
    }

    public void setSimpleContent(boolean simpleContent) {
        this.simpleContent = simpleContent;
    }

    public void setSimpleContentTypeReference(TypeReference ref) {
        simpleContentTypeReference = ref;
    }

    public TypeReference getSimpleContentTypeReference() {
        return simpleContentTypeReference;
    }

    /**
     * Get the simple type of the content, or null if the type does not have simple content
     */

    public SimpleType getSimpleContentType() {
        if (simpleContentTypeReference != null) {
            // The explicit content type wins; validate reports an error when this target is not a
            // simple type.
            return (SimpleType)simpleContentTypeReference.getTarget();
        }
        if (!isSimpleContent()) {
            return null;
        }
        SchemaType base = getBaseType();
        if (base instanceof SimpleType) {
            return (SimpleType)base;
        } else if (base instanceof UserComplexType) {
            // A complex base contributes its own simple content type, searched recursively up the
            // chain.
            return ((UserComplexType)base).getSimpleContentType();
        }
        return null;
    }

    public void setParticle(Particle particle) {
        this.particle = particle;
        // Dropping the cache makes the next makeExtendedParticle combine the new particle with the
        // base content again.
        extendedParticle = null;
    }

    /**
     * Get the particle declared locally in this type (not including the base type's content)
     */

    public Particle getParticle() {
        return particle;
    }

    /**
     * Ask whether the content must be empty: no simple content, no element content, not mixed
     */

    public boolean isEmptyContent() {
        if (isSimpleContent() || mixed) {
            return false;
        }
        // The extended particle is used, so an extension of a type with element content is not
        // empty even with no particle of its own.
        Particle p = makeExtendedParticle(null);
        if (p == null) {
            return true;
        }
        if (p instanceof ModelGroupParticle) {
            ModelGroup g = ((ModelGroupParticle)p).getGroup();
            // An empty sequence or all group means empty content, but an empty choice does not,
            // the same rule as isEmptyParticle.
            return g.isEmpty() && !(g instanceof ChoiceModelGroup);
        }
        // A particle allowed zero times, such as an element with maxOccurs 0, also counts as
        // empty.
        return p.getMaxOccurs() == 0;
    }

    public void setAttributeGroup(AttributeGroupDecl group) {
        attributeGroup = group;
        // Clears the cached combination so inherited uses are merged again with the new group.
        combinedAttributeGroup = null;
    }

    public AttributeGroupDecl getAttributeGroup() {
        return attributeGroup;
    }

    /**
     * Get the attribute uses and wildcard of this type combined with those inherited from
     * the base type
     */

    public AttributeGroupDecl getCombinedAttributeGroup() throws UnresolvedReferenceException {
        if (combinedAttributeGroup != null) {
            return combinedAttributeGroup;
        }
        AttributeGroupDecl result = new AttributeGroupDecl(getConfiguration(), this);
        // Every local attribute name is recorded, prohibited ones included, so the base's uses of
        // those names are not inherited: with base uses a and b and a local prohibited b, the
        // result holds only a.
        IntHashSet seen = new IntHashSet(20);
        if (attributeGroup != null) {
            List uses = attributeGroup.getAttributeUses();
            for (int i = 0; i < uses.size(); i++) {
                AttributeUse use = (AttributeUse)uses.get(i);
                seen.add(use.getFingerprint());
                // A prohibited use is left out of the result but still blocks the inherited one.
                if (!use.isProhibited()) {
                    result.addAttributeUse(use);
                }
            }
            result.setAttributeWildcard(attributeGroup.getAttributeWildcard());
        }
        SchemaType base = getBaseType();
        if (base instanceof UserComplexType && base != this) {
            AttributeGroupDecl bg = ((UserComplexType)base).getCombinedAttributeGroup();
            List uses = bg.getAttributeUses();
            for (int i = 0; i < uses.size(); i++) {
                AttributeUse use = (AttributeUse)uses.get(i);
                if (!seen.contains(use.getFingerprint())) {
                    result.addAttributeUse(use);
                }
            }
            // Only an extension inherits the base wildcard, and only when it declares none; a
            // restriction keeps its own wildcard alone, even if null.
            if (getDerivationMethod() == DERIVATION_EXTENSION && result.getAttributeWildcard() == null) {
                result.setAttributeWildcard(bg.getAttributeWildcard());
            }
        } else if (base != null && base.getFingerprint() == StandardNames.XS_ANY_TYPE && attributeGroup == null &&
                getDerivationMethod() == DERIVATION_EXTENSION) {
            // An extension of xs:anyType with no attribute group of its own receives a new
            // wildcard with lax processing.
            AttributeWildcard any = new AttributeWildcard();
            any.getWildcard().setProcessContents("lax");
            result.setAttributeWildcard(any);
        }
        // Before status 3 the result is rebuilt on every call, so nothing computed mid-validation
        // is kept.
        if (getValidationStatus() == 3) {
            combinedAttributeGroup = result;
        }
        return result;
    }

    public void addAssertion(Assertion assertion) {
        if (assertions == null) {
            assertions = new LinkedHashSet(4);
        }
        assertions.add(assertion);
    }

    /**
     * Get the assertions of this type, including those inherited from the base type
     */

    public Set getAssertions() {
        SchemaType base = getBaseType();
        // Inherited assertions come first and local ones follow, gathered recursively up the chain
        // of complex bases.
        Set baseAssertions = (base instanceof UserComplexType && base != this ?
                ((UserComplexType)base).getAssertions() : Collections.EMPTY_SET);
        if (baseAssertions.isEmpty()) {
            // With nothing inherited, the local set itself is returned rather than a copy.
            return (assertions == null ? Collections.EMPTY_SET : assertions);
        }
        Set all = new LinkedHashSet(baseAssertions);
        if (assertions != null) {
            all.addAll(assertions);
        }
        return all;
    }

    public boolean hasAssertions() {
        return !getAssertions().isEmpty();
    }

    /**
     * Get the xs:all compositor of the content model, or null if it has none
     */

    public ModelGroupParticle getAllCompositor() {
        Particle p = makeExtendedParticle(null);
        // Only an xs:all group at the top of the effective content model is found; one nested
        // inside another group is rejected by ContentModelBuilder.
        if (p instanceof ModelGroupParticle && ((ModelGroupParticle)p).getGroup() instanceof AllModelGroup) {
            return (ModelGroupParticle)p;
        }
        return null;
    }

    /**
     * Get the effective content model: for an extension, the base type's content followed by
     * this type's particle; for a restriction, this type's particle
     */

    public Particle makeExtendedParticle(SchemaCompiler compiler) {
        if (extendedParticle != null) {
            return extendedParticle;
        }
        Particle result = particle;
        SchemaType base = getBaseType();
        // Extension of a complex type puts the base's effective content first: base content
        // sequence(a, b) extended by (c) gives sequence(sequence(a, b), c).
        if (getDerivationMethod() == DERIVATION_EXTENSION && base instanceof UserComplexType && base != this) {
            Particle bp = ((UserComplexType)base).makeExtendedParticle(compiler);
            if (bp != null && !isEmptyParticle(bp)) {
                // If either side is empty the other is used alone, so no needless sequence wrapper
                // is built.
                if (particle == null || isEmptyParticle(particle)) {
                    result = bp;
                } else {
                    SequenceModelGroup seq = new SequenceModelGroup();
                    seq.setConfiguration(getConfiguration());
                    // The new sequence takes this type as its locator, so errors in it point at
                    // the derived type.
                    seq.setLocator(this);
                    seq.addParticle(bp);
                    seq.addParticle(particle);
                    result = new ModelGroupParticle(seq, getConfiguration());
                }
            }
        } else if (getDerivationMethod() == DERIVATION_EXTENSION && base != null &&
                base.getFingerprint() == StandardNames.XS_ANY_TYPE && (particle == null || isEmptyParticle(particle))) {
            // an extension of xs:anyType with no content of its own keeps the content of xs:anyType
            ElementWildcard any = new ElementWildcard();
            any.getWildcard().setProcessContents("lax");
            // minOccurs 0 and maxOccurs -1, which ContentModelBuilder reads as unbounded, let any
            // number of elements appear, including none.
            any.setMinOccurs(0);
            any.setMaxOccurs(-1);
            result = any;
        }
        // The compiler argument is only passed down to the base; caching waits for status 3 as in
        // getCombinedAttributeGroup.
        if (getValidationStatus() == 3) {
            extendedParticle = result;
        }
        return result;
    }

    private static boolean isEmptyParticle(Particle p) {
        // Same emptiness rule as isEmptyContent, applied to a single particle.
        return p.getMaxOccurs() == 0 ||
                (p instanceof ModelGroupParticle && ((ModelGroupParticle)p).getGroup().isEmpty() &&
                !(((ModelGroupParticle)p).getGroup() instanceof ChoiceModelGroup));
    }

    /**
     * Get the automaton of the content model (compiled on first use if the schema compiler did
     * not compile it); null for simple content, an xs:all content model, or an invalid type
     */

    public FiniteStateMachine getFiniteStateMachine() {
        // Lazy compilation is tried only while nothing has been compiled and the type is valid; it
        // uses a new SchemaCompiler, and a SchemaException makes this call return null.
        if (fsm == null && compileStatus == 0 && getValidationStatus() == 3) {
            try {
                compile(new SchemaCompiler(getConfiguration()));
            } catch (SchemaException e) {
                return null;
            }
        }
        return fsm;
    }

    public void checkTypeDerivationIsOK(SchemaType base, int block) throws SchemaException {
        checkTypeDerivation(this, base, block);
    }

    /**
     * Check that a complex type is validly derived from a given type, with the given
     * derivation methods (1 restriction, 2 extension) blocked
     * @throws SchemaException if it is not
     */

    public static void checkTypeDerivation(ComplexType derived, SchemaType base, int block) throws SchemaException {
        // A type is always derived from itself, whatever is blocked.
        if (derived == base || derived.isSameType(base)) {
            return;
        }
        SchemaType t = derived;
        int steps = 0;
        // The 1000-step bound stops the walk if the base chain loops.
        while (t != null && steps++ < 1000) {
            // Besides identity, fingerprints below 1024, which getBuiltInBaseFingerprint treats as
            // built-in, match by fingerprint alone.
            if (t == base || t.isSameType(base) || t.getFingerprint() == base.getFingerprint() && t.getFingerprint() < 1024) {
                return;
            }
            if (t instanceof UserDefinedType) {
                int method = ((UserDefinedType)t).getDerivationMethod();
                // The blocked test runs on every step before the base is met: D extending B,
                // checked against B with extension blocked (2, per the method comment), fails at D
                // itself.
                if ((method & block) != 0) {
                    throw new SchemaException("Type " + derived.getDescription() + " is not validly derived from type " +
                            base.getDescription() + ": derivation by " +
                            (method == DERIVATION_EXTENSION ? "extension" : "restriction") + " is blocked");
                }
            }
            // The walk ends at xs:anyType; reaching it without meeting the base fails unless the
            // base is xs:anyType itself.
            if (t.getFingerprint() == StandardNames.XS_ANY_TYPE) {
                break;
            }
            t = t.getBaseType();
        }
        // Every type counts as derived from xs:anyType, even when the chain ended early or hit the
        // step limit, unless a blocked step already threw.
        if (base.getFingerprint() == StandardNames.XS_ANY_TYPE) {
            return;
        }
        throw new SchemaException("Type " + derived.getDescription() + " is not validly derived from type " +
                base.getDescription());
    }

    /**
     * Check that an element declaration in a restricted content model is a valid restriction
     * of the corresponding declaration in the base content model
     * @return null if it is, else the reason why not
     */

    public static String elementParticleMatches(ElementDecl base, ElementDecl derived, SchemaCompiler compiler) {
        // Declarations match by name fingerprint only; subsumes compares the element types
        // separately.
        if (base.getFingerprint() != derived.getFingerprint()) {
            return "Element " + Err.wrap(derived.getDisplayName(), Err.ELEMENT) +
                    " does not match element " + Err.wrap(base.getDisplayName(), Err.ELEMENT);
        }
        if (!base.isNillable() && derived.isNillable()) {
            return "Element " + Err.wrap(derived.getDisplayName(), Err.ELEMENT) +
                    " is nillable in the derived type but not in the base type";
        }
        String baseFixed = base.getFixedValueLexicalForm();
        if (baseFixed != null) {
            String derivedFixed = derived.getFixedValueLexicalForm();
            // Fixed values match if their lexical forms are equal or, when both typed values
            // exist, their schema-comparable forms are equal; a derived declaration with no fixed
            // value fails.
            if (derivedFixed == null || !(derivedFixed.equals(baseFixed) ||
                    (base.getFixedValue() != null && derived.getFixedValue() != null &&
                    base.getFixedValue().getSchemaComparable().equals(derived.getFixedValue().getSchemaComparable())))) {
                return "Element " + Err.wrap(derived.getDisplayName(), Err.ELEMENT) +
                        " must have the same fixed value as in the base type";
            }
        }
        // Every block bit of the base must also be set in the derived declaration: base 3 with
        // derived 1 gives 3 & ~1 = 2, so it fails.
        if ((base.getBlock() & ~derived.getBlock()) != 0) {
            return "Element " + Err.wrap(derived.getDisplayName(), Err.ELEMENT) +
                    " must block at least the substitutions blocked in the base type";
        }
        return null;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        if (fixupDone) {
            return true;
        }
        boolean ok = super.fixup(compiler);
        if (!ok) {
            return false;
        }
        fixupDone = true;
        SchemaType base = getBaseType();
        // An extension of a simple type is registered with the schema under the fingerprint of its
        // built-in ancestor; nothing is registered without a compiler and schema.
        if (getDerivationMethod() == DERIVATION_EXTENSION && base != null && base.isSimpleType() &&
                compiler != null && compiler.getSchema() != null) {
            compiler.getSchema().registerExtensionOfBuiltInType(
                    getBuiltInBaseFingerprint(base), this);
        }
        if (particle != null) {
            // &= keeps going after a failure, so every part is still fixed up when one fails.
            ok &= particle.fixup(compiler);
        }
        if (attributeGroup != null) {
            ok &= attributeGroup.fixup(compiler);
        }
        if (simpleContentTypeReference != null) {
            // A null from validateReference means the content type could not be resolved.
            Object t = PreparedSchema.validateReference(simpleContentTypeReference, compiler);
            if (t == null) {
                ok = false;
            } else if (t instanceof UserDefinedType) {
                ok &= ((UserDefinedType)t).fixup(compiler);
            }
        }
        return ok;
    }

    private int getBuiltInBaseFingerprint(SchemaType base) {
        SchemaType t = base;
        // Fingerprints above 1023 are taken as user-defined, so the walk climbs to the first
        // built-in type; if the chain ends first, the given base's own fingerprint is used.
        while (t != null && t.getFingerprint() > 1023) {
            t = t.getBaseType();
        }
        return (t == null ? base.getFingerprint() : t.getFingerprint());
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // Status 2 means validation of this type is already under way, so a recursive reference
        // returns true instead of looping; 3 and 4 repeat the earlier verdict.
        switch (getValidationStatus()) {
            case 2: case 3:
                return true;
            case 4:
                return false;
            default:
        }
        // Set before any recursion so the cycle test above can work.
        setValidationStatus(2);
        boolean ok = true;
        SchemaType base;
        try {
            base = getBaseType();
        } catch (UnresolvedReferenceException e) {
            compiler.error(e.getMessage(), this);
            setValidationStatus(4);
            return false;
        }
        if (base != null) {
            if (base instanceof UserSchemaComponent) {
                // The base is validated first, so its derived views are usable in the restriction
                // checks below.
                ok &= ((UserSchemaComponent)base).validate(compiler);
            }
            if (!base.allowsDerivation(getDerivationMethod())) {
                compiler.error("The base type " + base.getDescription() + " does not allow derivation by " +
                        (getDerivationMethod() == DERIVATION_EXTENSION ? "extension" : "restriction"), this);
                ok = false;
            }
            // Restricting a simple type is allowed only when simple content is declared or an
            // explicit content type is given.
            if (base.isSimpleType() && getDerivationMethod() == DERIVATION_RESTRICTION && !simpleContent &&
                    simpleContentTypeReference == null) {
                compiler.error("A complex type cannot be derived by restriction from a simple type", this);
                ok = false;
            }
            // Extending a type with simple content may add attributes but not a non-empty
            // particle.
            if (getDerivationMethod() == DERIVATION_EXTENSION && base instanceof UserComplexType &&
                    ((UserComplexType)base).isSimpleContent() && particle != null && !isEmptyParticle(particle)) {
                compiler.error("A complex type with simple content cannot be extended with element content", this);
                ok = false;
            }
        }
        if (particle != null) {
            ok &= particle.validate(compiler);
        }
        if (attributeGroup != null) {
            ok &= attributeGroup.validate(compiler);
        }
        if (simpleContentTypeReference != null) {
            SchemaType st = simpleContentTypeReference.getTarget();
            if (!(st instanceof SimpleType)) {
                compiler.error("The content type of a complex type with simple content must be a simple type", this);
                ok = false;
            } else if (st instanceof UserSchemaComponent) {
                ((UserSchemaComponent)st).elaborate(compiler);
                ok &= ((UserSchemaComponent)st).validate(compiler);
            }
        }
        // These restriction checks run only when everything above passed; the xs:all case is
        // checked here because such content models get no automaton in compile.
        if (ok && base instanceof UserComplexType && getDerivationMethod() == DERIVATION_RESTRICTION &&
                ((UserComplexType)base).getAllCompositor() != null && !isEmptyContent()) {
            String reason = AllModelGroup.allSubsumes((UserComplexType)base, this, compiler);
            if (reason != null) {
                compiler.error("Type " + getDescription() + " is not a valid restriction of type " +
                        base.getDescription() + ". " + reason, this);
                ok = false;
            }
        }
        // Attribute restriction is checked last, and its result replaces ok, which is true at this
        // point.
        if (ok && base instanceof UserComplexType && getDerivationMethod() == DERIVATION_RESTRICTION) {
            ok = checkAttributeRestriction((UserComplexType)base, compiler);
        }
        // Only the final verdict is recorded; each error has already gone to the compiler.
        setValidationStatus(ok ? 3 : 4);
        return ok;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
        if (elaborated) {
            return;
        }
        // The flag is set before recursion, so a type reached again through its base or its
        // content returns at once.
        elaborated = true;
        SchemaType base = getBaseType();
        if (base instanceof UserSchemaComponent && base != this) {
            ((UserSchemaComponent)base).elaborate(compiler);
        }
        if (particle != null) {
            particle.elaborate(compiler);
        }
        if (attributeGroup != null) {
            attributeGroup.elaborate(compiler);
        }
        if (simpleContentTypeReference != null && simpleContentTypeReference.getTarget() instanceof UserSchemaComponent) {
            ((UserSchemaComponent)simpleContentTypeReference.getTarget()).elaborate(compiler);
        }
    }

    /**
     * Compile the content model into a finite state machine (not needed for simple content
     * or an xs:all content model)
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // Runs once and only for a valid type; a failed compile stays at 4 and is not retried.
        if (compileStatus != 0 || getValidationStatus() != 3) {
            return;
        }
        // Status 2 while compiling stops the base-type compile below from re-entering this type.
        compileStatus = 2;
        Particle p = makeExtendedParticle(compiler);
        if (p != null) {
            // Particles are compiled before the automaton is built from them.
            p.compile(compiler);
        }
        // Simple content and xs:all content models get no automaton, so fsm stays null for them.
        if (!isSimpleContent() && getAllCompositor() == null) {
            try {
                fsm = new ContentModelBuilder().build(p, getConfiguration());
            } catch (SchemaException e) {
                // Build errors, such as an ambiguous content model, are reported with this type's
                // description and mark the compile as failed.
                compiler.error("In the content model of type " + getDescription() + ": " + e.getMessage(), this);
                compileStatus = 4;
                return;
            }
            SchemaType base = getBaseType();
            if (getDerivationMethod() == DERIVATION_RESTRICTION && base instanceof UserComplexType) {
                UserComplexType bt = (UserComplexType)base;
                // The base is compiled first so its automaton exists for the subsumption check.
                bt.compile(compiler);
                String reason = null;
                // Mixed content cannot be added by restriction; this is tested before the automata
                // are compared.
                if (mixed && !bt.isMixedContent()) {
                    reason = "The derived type allows mixed content but the base type does not";
                } else if (bt.getFiniteStateMachine() != null) {
                    reason = subsumes(bt.getFiniteStateMachine(), fsm, compiler);
                }
                if (reason != null) {
                    compiler.error("Type " + getDescription() + " is not a valid restriction of type " +
                            bt.getDescription() + ". " + reason, this);
                    compileStatus = 4;
                    return;
                }
            }
        }
        compileStatus = 3;
    }

    /**
     * Check that every sequence of elements accepted by the derived automaton is accepted by
     * the base automaton, with compatible element declarations and wildcards
     * @return null if it is, else the reason why not
     */

    private static String subsumes(FiniteStateMachine base, FiniteStateMachine derived, SchemaCompiler compiler) {
        NamePool pool = compiler.getNamePool();
        // Walks pairs of (derived state, base state) reached by the same input, depth-first; each
        // pair is visited once, keyed by its two state numbers.
        Map seen = new HashMap();
        List todo = new ArrayList();
        todo.add(new AutomatonState[]{derived.getInitialState(), base.getInitialState()});
        while (!todo.isEmpty()) {
            AutomatonState[] pair = (AutomatonState[])todo.remove(todo.size() - 1);
            String key = pair[0].getStateNumber() + "/" + pair[1].getStateNumber();
            // put returns the previous value, so a non-null result means the pair was already
            // visited.
            if (seen.put(key, key) != null) {
                continue;
            }
            // A derived state where content may end, paired with a non-final base state, means the
            // derived type accepts a sequence the base rejects.
            if (pair[0].isFinalState() && !pair[1].isFinalState()) {
                return "The derived type allows the content to end where the base type does not";
            }
            for (Iterator iter = pair[0].getEdges(); iter.hasNext();) {
                Edge edge = (Edge)iter.next();
                Term term = edge.getTerm();
                Edge match = null;
                if (term instanceof ElementDecl) {
                    ElementDecl decl = (ElementDecl)term;
                    // The base state needs a transition for the same element name: derived (a)
                    // against base (a, b?) pairs the starts, follows a to a final derived state
                    // and a base state that is final because b is optional, so the check passes.
                    match = pair[1].getTransition(decl.getFingerprint(), pool);
                    if (match == null) {
                        return "The derived type allows element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                                " where the base type does not";
                    }
                    // If the base matched through an element declaration, the two declarations and
                    // their types are compared; a match on another kind of term is accepted as it
                    // is.
                    if (match.getTerm() instanceof ElementDecl) {
                        ElementDecl bd = (ElementDecl)match.getTerm();
                        String reason = elementParticleMatches(bd, decl, compiler);
                        if (reason != null) {
                            return reason;
                        }
                        try {
                            // Block 0 checks plain derivation of the element's type with nothing
                            // blocked.
                            decl.getType().checkTypeDerivationIsOK(bd.getType(), 0);
                        } catch (SchemaException e) {
                            return "The type of element " + Err.wrap(decl.getDisplayName(), Err.ELEMENT) +
                                    " is not validly derived from its type in the base type";
                        }
                    }
                } else if (term instanceof Wildcard) {
                    // A derived wildcard needs a base wildcard edge that it is a subset of; the
                    // first such edge is followed.
                    Edge[] wild = pair[1].getWildcardEdges();
                    for (int i = 0; wild != null && i < wild.length; i++) {
                        if (((Wildcard)term).isSubsetOf((Wildcard)wild[i].getTerm())) {
                            match = wild[i];
                            break;
                        }
                    }
                    if (match == null) {
                        return "The derived type allows a wildcard (" + term +
                                ") where the base type has no wildcard that allows it";
                    }
                } else {
                    // Edges labelled by other kinds of term are neither checked nor followed.
                    continue;
                }
                // Both sides advance on the same input, and the new pair is checked on a later
                // pass of the loop.
                todo.add(new AutomatonState[]{edge.getTargetState(), match.getTargetState()});
            }
        }
        return null;
    }

    /**
     * Check the attribute uses and wildcard of a restriction against those of the base type
     */

    private boolean checkAttributeRestriction(UserComplexType base, SchemaCompiler compiler) throws SchemaException {
        // Only locally declared attribute uses are checked; with no local group there is nothing
        // to compare.
        if (attributeGroup == null) {
            return true;
        }
        // The base side is its combined group, so attributes it inherits are included.
        AttributeGroupDecl bg = base.getCombinedAttributeGroup();
        List baseUses = bg.getAttributeUses();
        AttributeWildcard bw = bg.getAttributeWildcard();
        List uses = attributeGroup.getAttributeUses();
        boolean ok = true;
        for (int i = 0; i < uses.size(); i++) {
            AttributeUse use = (AttributeUse)uses.get(i);
            AttributeUse bu = null;
            // Base uses are matched by name fingerprint with a linear search.
            for (int j = 0; j < baseUses.size(); j++) {
                if (((AttributeUse)baseUses.get(j)).getFingerprint() == use.getFingerprint()) {
                    bu = (AttributeUse)baseUses.get(j);
                    break;
                }
            }
            String name = Err.wrap(use.getAttributeDecl().getDisplayName(), Err.ATTRIBUTE);
            String reason = null;
            if (bu == null) {
                // A new attribute is allowed if the base wildcard admits its namespace;
                // prohibiting an attribute the base lacks always passes.
                if (!use.isProhibited() && (bw == null ||
                        !bw.getWildcard().matches(use.getAttributeDecl().getTargetNamespace()))) {
                    reason = "Attribute " + name + " is not allowed by the base type";
                }
            } else if (use.isProhibited()) {
                // A required base use cannot be prohibited, but an optional one can.
                if (bu.isRequired()) {
                    reason = "Attribute " + name + " is required in the base type, so it cannot be prohibited";
                }
            } else if (bu.isRequired() && !use.isRequired()) {
                reason = "Attribute " + name + " is required in the base type, so it must be required in the derived type";
            } else if (bu.getFixedValueLexicalForm() != null &&
                    !bu.getFixedValueLexicalForm().equals(use.getFixedValueLexicalForm())) {
                reason = "Attribute " + name + " must have the same fixed value as in the base type";
            } else {
                // Otherwise the attribute's simple type must derive from the base's; a non-null
                // string from isTypeDerivationOK means it does not.
                String s = UserSimpleType.isTypeDerivationOK(use.getAttributeDecl().getSimpleType(),
                        bu.getAttributeDecl().getSimpleType(), 0);
                if (s != null) {
                    reason = "The type of attribute " + name + " is not validly derived from its type in the base type";
                }
            }
            // Each failing attribute is reported separately and the loop continues.
            if (reason != null) {
                compiler.error("Type " + getDescription() + " is not a valid restriction of type " +
                        base.getDescription() + ". " + reason, this);
                ok = false;
            }
        }
        AttributeWildcard w = attributeGroup.getAttributeWildcard();
        // A local wildcard must be a subset of the base's; with no base wildcard it always fails.
        if (w != null && (bw == null || !w.getWildcard().isSubsetOf(bw.getWildcard()))) {
            compiler.error("Type " + getDescription() + " is not a valid restriction of type " +
                    base.getDescription() + ". Its attribute wildcard is not a subset of the base type's", this);
            ok = false;
        }
        return ok;
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("complexType");
        serializer.emitAttribute("id", serializer.getId(this, true));
        if (!isAnonymousType()) {
            serializeName(serializer);
        }
        serializer.emitAttribute("base", serializer.getTypeLink(getBaseType()));
        serializer.emitAttribute("derivationMethod",
                getDerivationMethod() == DERIVATION_EXTENSION ? "extension" : "restriction");
        if (isAbstract) {
            serializer.emitAttribute("abstract", "true");
        }
        // final and block are written as their raw bit values.
        if (finalProhibitions != 0) {
            serializer.emitAttribute("final", "" + finalProhibitions);
        }
        if (blockProhibitions != 0) {
            serializer.emitAttribute("block", "" + blockProhibitions);
        }
        // Simple content is tested first; isEmptyContent already returns false for mixed types, so
        // a mixed type with no particle is written as mixed.
        String variety = (isSimpleContent() ? "simple" : isEmptyContent() ? "empty" : mixed ? "mixed" : "element-only");
        serializer.emitAttribute("variety", variety);
        if (isSimpleContent()) {
            serializer.emitAttribute("simpleType", serializer.getTypeLink(getSimpleContentType()));
        }
        if (attributeGroup != null) {
            attributeGroup.serializeContents(serializer);
        }
        // Only the local particle is written, not the extended one, and simple content writes
        // none.
        if (particle != null && !isSimpleContent()) {
            particle.serializeParticle(serializer);
        }
        if (assertions != null) {
            Iterator iter = assertions.iterator();
            while (iter.hasNext()) {
                ((Assertion)iter.next()).serialize(serializer);
            }
        }
        // The automaton is written only if compile built it: the initial state number, then every
        // state in order.
        if (fsm != null) {
            serializer.startElement("finiteStateMachine");
            serializer.emitAttribute("initialState", "" + fsm.getInitialState().getStateNumber());
            for (int i = 0; i < fsm.getNumberOfStates(); i++) {
                fsm.getState(i).serialize(serializer);
            }
            serializer.endElement();
        }
        serializer.endElement();
    }

    /**
     * Builds the automaton of a content model: a nondeterministic automaton with empty
     * transitions is made from the particles (repetitions unrolled; a maxOccurs above the
     * configuration's upper occurrence limit is treated as unbounded), then made deterministic.
     */

    private static class ContentModelBuilder {

        /**
         * Default limits, replaced in build by the configuration's occurrence limits: index 0
         * becomes the count limit and index 1 the unroll limit.
         */
        private int unrollLimit = 250;
        private int countLimit = 100;
        private int repeated = 0;                  // number of enclosing particles that repeat
        private Map counted = new HashMap();       // NFA state of a counted repetition -> its particle

        private List edges = new ArrayList();      // per NFA state: List of Object[]{Term or null, Integer}
        /**
         * The NFA state that ends the whole content model; a DFA state is final when its set
         * contains it.
         */
        private int finalState;

        /**
         * States are numbered by their index in edges, so a new state is an empty edge list
         * appended to it.
         */
        private int newState() {
            edges.add(new ArrayList(2));
            return edges.size() - 1;
        }

        private void addEdge(int from, Term term, int to) {
            // A null particle is passed; this form is used for empty transitions, whose term is
            // null.
            addEdge(from, term, to, null);
        }

        /** Add an edge labelled by a term of a particle (the particle is kept for the UPA check) */
        private void addEdge(int from, Term term, int to, Particle p) {
            ((List)edges.get(from)).add(new Object[]{term, new Integer(to), p});
        }

        FiniteStateMachine build(Particle p, SchemaAwareConfiguration config) throws SchemaException {
            countLimit = config.getOccurrenceLimits()[0];
            unrollLimit = config.getOccurrenceLimits()[1];
            int start = newState();
            // With no particle the start state is also the final state, so only empty content is
            // accepted.
            finalState = (p == null ? start : particle(p, start));
            FiniteStateMachine fsm = new FiniteStateMachine();
            // Subset construction: each DFA state stands for a closed set of NFA states, and
            // BitSet equality by content maps an equal set to the same state; insertion order is
            // kept for the final pass.
            Map dfa = new LinkedHashMap();
            List todo = new ArrayList();
            BitSet initial = closure(single(start));
            AutomatonState init = fsm.makeState();
            dfa.put(initial, init);
            todo.add(initial);
            fsm.setInitialState(init);
            while (!todo.isEmpty()) {
                BitSet set = (BitSet)todo.remove(todo.size() - 1);
                AutomatonState from = (AutomatonState)dfa.get(set);
                from.setFinalState(set.get(finalState));
                Map moves = new LinkedHashMap();     // key -> Object[]{Term, BitSet}
                for (int s = set.nextSetBit(0); s >= 0; s = set.nextSetBit(s + 1)) {
                    List list = (List)edges.get(s);
                    for (int i = 0; i < list.size(); i++) {
                        Object[] e = (Object[])list.get(i);
                        Term term = (Term)e[0];
                        if (term == null) {
                            continue;
                        }
                        // Element edges are grouped by name fingerprint, so all NFA moves on one
                        // element merge into one DFA transition; a wildcard is grouped by the
                        // wildcard object itself.
                        Object key = (term instanceof ElementDecl ?
                                new Integer(((ElementDecl)term).getFingerprint()) : term);
                        Object[] move = (Object[])moves.get(key);
                        if (move == null) {
                            move = new Object[]{term, new BitSet(), e[2]};
                            moves.put(key, move);
                        } else if (move[2] != e[2] && term instanceof ElementDecl) {
                            throw new SchemaException("Ambiguous content model, element " +
                                    Err.wrap(((ElementDecl)term).getDisplayName(), Err.ELEMENT) +
                                    " can match more than one particle (Unique Particle Attribution)");
                        }
                        ((BitSet)move[1]).set(((Integer)e[1]).intValue());
                    }
                }
                for (Iterator it = moves.values().iterator(); it.hasNext();) {
                    Object[] move = (Object[])it.next();
                    // The target set is closed over empty transitions before lookup, so equal
                    // closures give one DFA state.
                    BitSet target = closure((BitSet)move[1]);
                    AutomatonState to = (AutomatonState)dfa.get(target);
                    if (to == null) {
                        to = fsm.makeState();
                        dfa.put(target, to);
                        todo.add(target);
                    }
                    fsm.addTransition(from, (Term)move[0], to);
                }
            }
            // Every DFA state whose set includes a counted-loop NFA state gets that particle's
            // minOccurs and maxOccurs as its limits.
            for (Iterator it = dfa.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry)it.next();
                BitSet set = (BitSet)entry.getKey();
                for (int s = set.nextSetBit(0); s >= 0; s = set.nextSetBit(s + 1)) {
                    Particle cp = (Particle)counted.get(new Integer(s));
                    if (cp != null) {
                        ((AutomatonState)entry.getValue()).setLimits(cp.getMinOccurs(), cp.getMaxOccurs());
                    }
                }
            }
            return fsm;
        }

        private BitSet single(int s) {
            BitSet b = new BitSet();
            b.set(s);
            return b;
        }

        private BitSet closure(BitSet set) {
            // Starts from a copy of the input and follows only null-term edges; the result test
            // stops revisits, so cycles of empty edges end.
            BitSet result = (BitSet)set.clone();
            List stack = new ArrayList();
            for (int s = set.nextSetBit(0); s >= 0; s = set.nextSetBit(s + 1)) {
                stack.add(new Integer(s));
            }
            while (!stack.isEmpty()) {
                int s = ((Integer)stack.remove(stack.size() - 1)).intValue();
                List list = (List)edges.get(s);
                for (int i = 0; i < list.size(); i++) {
                    Object[] e = (Object[])list.get(i);
                    int t = ((Integer)e[1]).intValue();
                    if (e[0] == null && !result.get(t)) {
                        result.set(t);
                        stack.add(new Integer(t));
                    }
                }
            }
            return result;
        }

        /**
         * Add the states for a particle with its occurrence limits, starting at a state;
         * return the end state
         */

        private int particle(Particle p, int start) throws SchemaException {
            // Counting applies only outside any repeating particle; with a count limit of 100, an
            // element with maxOccurs 500 gets one looping state instead of 500 copies, and build
            // copies its limits onto the DFA state.
            if (repeated == 0 && !(p instanceof ModelGroupParticle) &&
                    (p.getMaxOccurs() > countLimit || p.getMinOccurs() > countLimit)) {
                // a repetition of one element or wildcard above the lower limit: one state whose
                // loop is counted, rather than a state for each occurrence
                int loop = newState();
                labels(p, start, loop);
                labels(p, loop, loop);
                counted.put(new Integer(loop), p);
                // With minOccurs above 0, content may end only after the loop has been entered, so
                // the loop state is the end; otherwise an exit state is also reachable with no
                // occurrence.
                if (p.getMinOccurs() > 0) {
                    return loop;
                }
                int exit = newState();
                addEdge(start, null, exit);
                addEdge(loop, null, exit);
                return exit;
            }
            // Repetitions are unrolled: minOccurs copies are required, capped at the unroll limit,
            // and a maxOccurs above that limit becomes unbounded (-1).
            int min = Math.min(p.getMinOccurs(), unrollLimit);
            int max = p.getMaxOccurs();
            if (max > unrollLimit) {
                max = -1;
            }
            // repeated counts enclosing repeating particles so that inner ones are never counted;
            // it is decremented on both return paths.
            if (max != 1) {
                repeated++;
            }
            int cur = start;
            for (int i = 0; i < min; i++) {
                cur = term(p, cur);
            }
            // Unbounded: after the required copies an empty edge enters a loop state, one copy
            // runs from it and returns by an empty edge, and the loop state is the end.
            if (max == -1) {
                int loop = newState();
                addEdge(cur, null, loop);
                int end = term(p, loop);
                addEdge(end, null, loop);
                repeated--;
                return loop;
            }
            int exit = newState();
            // Each optional copy is preceded by an empty edge to the common exit: minOccurs 2 and
            // maxOccurs 3 from s0 give s0-a->s1-a->s2, then s2 to exit, s2-a->s3, and s3 to exit.
            for (int i = min; i < max; i++) {
                addEdge(cur, null, exit);
                cur = term(p, cur);
            }
            addEdge(cur, null, exit);
            if (max != 1) {
                repeated--;
            }
            return exit;
        }

        /**
         * Add the edges labelled by the element declarations or wildcard of an element or
         * wildcard particle, from one state to another
         */

        private void labels(Particle p, int from, int to) {
            if (p instanceof ElementParticle) {
                ElementDecl decl = ((ElementParticle)p).getDeclaration();
                // An abstract declaration gets no edge of its own; only its non-abstract
                // substitution group members do.
                if (!decl.isAbstract()) {
                    addEdge(from, decl, to, p);
                }
                // Members get edges unless bit 16 of the declaration's block value is set, and
                // each edge keeps the head's particle for the ambiguity check.
                if ((decl.getBlock() & 16) == 0) {
                    for (Iterator iter = decl.getSubstitutionGroupMembers().iterator(); iter.hasNext();) {
                        ElementDecl member = (ElementDecl)iter.next();
                        if (!member.isAbstract()) {
                            addEdge(from, member, to, p);
                        }
                    }
                }
            } else {
                // Any other particle reaching this branch is taken to be an element wildcard.
                addEdge(from, ((ElementWildcard)p).getWildcard(), to, p);
            }
        }

        private int term(Particle p, int start) throws SchemaException {
            if (p instanceof ElementParticle || p instanceof ElementWildcard) {
                int end = newState();
                labels(p, start, end);
                return end;
            } else if (p instanceof ModelGroupParticle) {
                ModelGroup g = ((ModelGroupParticle)p).getGroup();
                // A choice gives each branch its own start state entered by an empty edge, and all
                // branches join at one end state.
                if (g instanceof ChoiceModelGroup) {
                    int end = newState();
                    for (Iterator iter = g.iterateParticles(); iter.hasNext();) {
                        int branch = newState();
                        addEdge(start, null, branch);
                        addEdge(particle((Particle)iter.next(), branch), null, end);
                    }
                    return end;
                } else if (g instanceof AllModelGroup) {
                    // xs:all is handled without an automaton, so meeting it inside another group
                    // is an error.
                    throw new SchemaException("An xs:all group can only appear at the top level of a content model");
                } else {
                    // A sequence chains its particles, each starting where the previous one ended;
                    // an empty sequence returns its start state.
                    int cur = start;
                    for (Iterator iter = g.iterateParticles(); iter.hasNext();) {
                        cur = particle((Particle)iter.next(), cur);
                    }
                    return cur;
                }
            }
            throw new SchemaException("Unknown kind of particle");
        }
    }
}
