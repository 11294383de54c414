package com.welromex.schema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import net.sf.saxon.expr.MultiIterator;
import net.sf.saxon.sort.IntHashMap;
import net.sf.saxon.sort.IntToIntArrayMap;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.Err;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * The xs:all compositor. Wildcard particles are kept in their own list, apart from contentModel.
 * After elaborate() runs, the minima, maxima and nameCodes arrays are parallel arrays: each is
 * indexed by a counter index, which is the position of the element particle in the simplified
 * particle list.
 */
public class AllModelGroup extends ModelGroup {

    /**
     * These arrays are sized to hold the element particles plus any wildcards, but elaborate()
     * fills in entries only for the element particles.
     */
    private int[] minima;
    private int[] maxima;
    private int[] nameCodes;
    private IntToIntMap counterMap;      // maps fingerprint to counter index
    private IntHashMap declarationMap;   // map fingerprint to element declaration.
        // Needed to cater for substitutionGroups, where particles and element declarations don't quite match
    private List wildcards;  // contains ElementWildcard objects

    /**
    * Add a particle to the content model. Wildcards are held separately; particles
    * with minOccurs=maxOccurs=0 are ignored
    */

    public void addParticle(Particle particle) {
        // A particle with minOccurs=maxOccurs=0 can never match anything, so dropping it leaves
        // the content model unchanged. A null particle is also ignored.
        if (particle==null || (particle.getMinOccurs()==0 && particle.getMaxOccurs()==0)) {
            return;
        }

        if (particle instanceof ElementWildcard) {
            // The list is created only when the first wildcard arrives, so a null list always
            // means there are no wildcards.
            if (wildcards == null) {
                wildcards = new ArrayList(4);
            }
            wildcards.add(particle);
        } else {
            contentModel.add(particle);
        }
    }

    /**
     * Get the list of particles
     * @return an iterator over the particles in the group
     */

    public Iterator iterateParticles() {
        if (wildcards == null) {
            return contentModel.iterator();
        } else {
            // Element particles are returned first, then wildcards.
            Iterator[] pair = { contentModel.iterator(), wildcards.iterator() };
            return new MultiIterator(pair);
        }
    }

    /**
    * Test whether the content model allows all element names
    */

    public boolean containsAll(boolean simplified) {
        return true;
    }

    /**
    * Test if the model group is empty
    */

    public boolean isEmpty() {
        return super.isEmpty() && wildcards==null;
    }

    /**
     * Ask if the ModelGroup is emptiable, i.e. can match an empty sequence. This is true
     * if all particles are emptible
    */

    public boolean isEmptiable() throws UnresolvedReferenceException {
        // Every particle of an xs:all must be able to match nothing. A single particle that cannot
        // do so makes the whole group non-emptiable. A group with no particles is emptiable.
        for (int i=0; i<contentModel.size(); i++) {
            if (!((Particle)contentModel.get(i)).isEmptiable()) {
                return false;
            }
        }
        if (wildcards!=null) {
            for (int i=0; i<wildcards.size(); i++) {
                if (!((Particle)wildcards.get(i)).isEmptiable()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
    * Determine whether the group is pointless, that is, it has fewer than two particles and no wildcards
    */

    public boolean isPointless(ModelGroup container) {
        // Any wildcard is enough to make the group significant, even when it has fewer than two
        // element particles.
        return contentModel.size() < 2 && wildcards == null;
    }

    protected boolean checkElements(IntHashMap map, SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        // The map is shared with any enclosing compositor. Entries already present mean this
        // xs:all is nested inside another compositor. If the check passes, this method adds this
        // group's elements to the map.
        if (map.size() > 0) {
            compiler.error("<xs:all> cannot appear within the content model of another compositor", this);
            return false;
        }

        Iterator iter = contentModel.iterator();
        while (iter.hasNext()) {
            ElementParticle e = (ElementParticle)iter.next();
            // A null particle ends the check with false, and no error is reported.
            if (e==null) {
                return false;
            }
            
            int key = e.getFingerprint();
            ElementDecl prev = (ElementDecl)map.get(key);
            if (prev != null) {
                String err = "Two elements with the same name " + Err.wrap(e.getName(), Err.ELEMENT) +
                            " appear in the content model of <xs:all>";
                compiler.error(err, this);
                return false;
            } else {
                map.put(key, e.getDeclaration());
            }
        }

        // You're not allowed to have two elements in the content model that are in the same substitution group

        ElementDecl prev;
        // This second pass needs the complete map. For each declaration, it walks up the chain of
        // substitution group owners until it reaches an owner that is also in this content model.
        iter = map.valueIterator();
        next:
        while (iter.hasNext()) {
            ElementDecl e = (ElementDecl)iter.next();
            ElementDecl head = e;
            // walk up the substitution group owners until one is found in the content model
            while (true) {
                head = head.getSubstitutionGroupOwner();
                if (head == null) {
                    // If there is no owner, or the owner has no fingerprint (-1), the element
                    // cannot conflict, so the loop moves to the next one.
                    continue next;
                }
                int h = head.getFingerprint();
                if (h == -1) {
                    continue next;
                }
                prev = (ElementDecl)map.get(h);
                if (prev != null) {
                    break;
                }
            }
            // The error is raised only if e is actually listed among the members of the owner that
            // was found.
            if (prev.getSubstitutionGroupMembers().contains(e)) {
                String err = "An element " + Err.wrap(e.getDisplayName(), Err.ELEMENT) +
                    " in the content model of <xs:all> is in the substitution group of another element " +
                    Err.wrap(prev.getDisplayName(), Err.ELEMENT) +
                    " that is also in the content model";
                compiler.error(err, this);
                return false;
            }
        }
        return true;
    }

    public String getCompositorName() {
        return "all";
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {

        // elaborate() runs only after base validation succeeds. Until then, the getters below
        // return null.
        if (!super.validate(compiler)) return false;
        elaborate(compiler);
        return true;
    }

    /**
     * Elaborate the content model into arrays holding the minOccurs, maxOccurs and name code of each
     * element particle, and maps from the fingerprint of each particle and each member of its substitution
     * group to the index of the particle and to the corresponding element declaration.
     * @param compiler the compiler
     * @throws net.sf.saxon.type.SchemaException
     */

    public void elaborate(SchemaCompiler compiler) throws SchemaException {

        List particles = getListOfParticles(true);
        particles.removeAll(getWildcards());

        int len = particles.size();
        if (wildcards != null) {
            len += wildcards.size();
        }
        minima = new int[len];
        maxima = new int[len];
        nameCodes = new int[len];
        // Small groups use an array-backed map and larger groups use a hash map. Both get two
        // slots of spare capacity.
        if (particles.size() < 8) {
            counterMap = new IntToIntArrayMap(particles.size() + 2);
        } else {
            counterMap = new IntToIntHashMap(particles.size() + 2);
        }
        declarationMap = new IntHashMap(particles.size() + 2);

        int index = 0;
        Iterator iter = particles.iterator();
        while (iter.hasNext()) {
            ElementParticle particle = (ElementParticle)iter.next();
            int key = particle.getFingerprint();
            minima[index] = particle.getMinOccurs();
            maxima[index] = particle.getMaxOccurs();
            nameCodes[index] = particle.getNameCode();
            // Each substitution group member is mapped to the same counter index as its head. This
            // makes an occurrence of a substitute count against the head's minOccurs and
            // maxOccurs. If a fingerprint is seen twice, the later put overwrites the earlier one.
            counterMap.put(key, index);
            ElementDecl decl = particle.getDeclaration();
            declarationMap.put(key, decl);
            Set group = decl.getSubstitutionGroupMembers();
            Iterator members = group.iterator();
            while (members.hasNext()) {
                ElementDecl substituteDecl = (ElementDecl)members.next();
                int fp = substituteDecl.getFingerprint();
                counterMap.put(fp, index);
                declarationMap.put(fp, substituteDecl);
            }
            index++;
        }
    }

    /**
     * These getters return the internal arrays and maps directly, not copies.
     */
    public int[] getMaxima() {
        return maxima;
    }

    public int[] getMinima() {
        return minima;
    }

    public int[] getNameCodes() {
        return nameCodes;
    }

    public IntToIntMap getCounterMap() {
        return counterMap;
    }

    public IntHashMap getDeclarationMap() {
        return declarationMap;
    }

    public List getWildcards() {
        // Collections.EMPTY_LIST is immutable, so callers must not add to the returned list.
        return (wildcards==null ? Collections.EMPTY_LIST : wildcards);
    }

    /**
     * Check that a derived complex type is a valid restriction of the {all compositor} of a base type
     * @param base the base complex type (a base type with complex content)
     * @param sub the derived type
     * @param compiler the schema compiler
     * @return null if all is well, or a description of the problem otherwise
     * @throws net.sf.saxon.type.SchemaException
     */

    protected static String allSubsumes(UserComplexType base, ComplexType sub, SchemaCompiler compiler) throws SchemaException {
        ModelGroupParticle all = base.getAllCompositor();
        if (sub instanceof UserComplexType) {
            Particle subp = ((UserComplexType)sub).makeExtendedParticle(compiler);

            // subp represents the content model of the derived type, appropriately extended for mixed content and/or baseType.baseType

            return subsumesParticle(all, subp, compiler);
        } else {
            // A derived type that is not a UserComplexType is rejected outright.
            return "Type " + sub.getDescription() + " is not a valid restriction of a type defined using <xs:all>";
        }
    }

    /**
     * Check that a given content model is a valid restriction of a base content model defined in xs:all
     * @param all the base content model, in the form of an xs:all compositor. (If this function is called directly
     * from allSubsumes(), this is the AllCompositor of the base complex type.)
     * @param subp the particle to be tested against the base type.
     * @param compiler the schema compiler
     * @return null if all is well, or a description of the problem otherwise
     */

    private static String subsumesParticle(ModelGroupParticle all, Particle subp, SchemaCompiler compiler) {

        // Simplify the derived particle by ironing out unnecessary structure

        while (subp instanceof ModelGroupParticle &&
                subp.getMinOccurs()==1 &&
                subp.getMaxOccurs()==1 &&
                ((ModelGroupParticle)subp).getGroup().getSimplifiedContentModel().size()==1) {
            // Unwrapping a group with minOccurs=maxOccurs=1 and exactly one particle does not
            // change what it matches. It lets the cases below see the real particle.
            subp = (Particle)((ModelGroupParticle)subp).getGroup().getListOfParticles(true).get(0);
        }

        // Deal with the case where the derived type has an element particle or a model group that needs to be considered
        // in the same way

        if (subp instanceof ElementParticle) {
            // A lone element particle is wrapped in a sequence so that it goes through the same
            // check as a sequence or xs:all.
            SequenceModelGroup group = new SequenceModelGroup();
            group.addParticle(subp);
            return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence
                (group, compiler);
        } else if (subp instanceof ModelGroupParticle) {
            ModelGroup subg = ((ModelGroupParticle)subp).getGroup();
            // The derived minOccurs must be at least the base minOccurs. The maxOccurs comparison
            // is skipped when the base maxOccurs is not positive, because -1 means unbounded; a
            // derived -1 exceeds any bounded base. Example: base maxOccurs 1 with derived maxOccurs
            // 2 is rejected.
            if (all.getMinOccurs() > subp.getMinOccurs()) {
                return "The derived type has a lower minOccurs (" + subp.getMinOccurs() +
                    ") than the base type (" + all.getMinOccurs() + ")";
            }
            if (all.getMaxOccurs() > 0 && (subp.getMaxOccurs() == -1 || all.getMaxOccurs() < subp.getMaxOccurs())) {
                return "The derived type has a greater maxOccurs (" +
                    (subp.getMaxOccurs() == -1 ? "unbounded" : "" + subp.getMaxOccurs()) +
                    ") than the base type (" + all.getMaxOccurs() + ")";
            }
            if (subg instanceof AllModelGroup || subg instanceof SequenceModelGroup) {
                return ((AllModelGroup)all.getGroup()).subsumesAllOrSequence(subg, compiler);
            } else if (subg instanceof ChoiceModelGroup) {
                ChoiceModelGroup choice = (ChoiceModelGroup)subg;
                // Each branch of the choice must be a valid restriction on its own. The first
                // failing branch is reported, numbered from 1.
                int branchNr = 1;
                Iterator branches = choice.iterateParticles();
                while (branches.hasNext()) {
                    Particle branch = (Particle)branches.next();
                    String result = subsumesParticle(all, branch, compiler);
                    if (result != null) {
                        return (branchNr==1 ? "The first branch" : "Branch " + branchNr) +
                                " of the choice is not a valid restriction of the content model of the base type. " +
                                result;
                    }
                    branchNr++;
                }
                return null;
            } else {
                throw new AssertionError("Unknown class of ModelGroup " + subg.getClass().getName());
            }
        } else if (subp instanceof ElementWildcard) {
            return "A complex type defined using 'any' cannot be validly derived from one using 'all'";
        } else {
            throw new AssertionError("Unknown class of particle " + subp.getClass().getName());
        }
    }

    /**
     * Check that another model group is a valid restriction of this one. The other model group must consist
     * only of element particles
     * @param subg the model group to be tested, typically an xs:sequence or an xs:all
     * @param compiler the schema compiler
     * @return null if all is well, or a description of the problem otherwise
     */

    private String subsumesAllOrSequence(ModelGroup subg, SchemaCompiler compiler) {

        // Occurrences are summed per base particle, because several derived particles can map to
        // the same counter index: the same element repeated, or substitutes for one head. Example:
        // derived a{1,2} followed by a{0,3}, against a base of a{1,4}, gives a max total of 5 > 4,
        // so it is rejected. The min total is 1.
        List baseParticles = getListOfParticles(true);
        baseParticles.removeAll(getWildcards());
        IntHashMap baseElements = new IntHashMap(baseParticles.size());
        // These arrays share the counter indexes of elaborate(), which numbers the element
        // particles only, without the wildcards.
        int[] minCounters = new int[baseParticles.size()];
        int[] maxCounters = new int[baseParticles.size()];
        ElementParticle[] baseParticleArray = new ElementParticle[baseParticles.size()];

        for (int i=0; i<baseParticles.size(); i++) {
            ElementParticle elementParticle = (ElementParticle)baseParticles.get(i);
            baseElements.put(elementParticle.getFingerprint(), elementParticle);
            baseParticleArray[i] = elementParticle;
        }

        List derivedParticles = subg.getListOfParticles(true);

        for (int i=0; i<derivedParticles.size(); i++) {
            if (! (derivedParticles.get(i) instanceof ElementParticle)) {
                return "?Where the base type uses xs:all, the derived type must be a sequence of element particles";
            }

            ElementParticle derivedElement = (ElementParticle)derivedParticles.get(i);
            int derivedfp = derivedElement.getFingerprint();

            // The map's default value marks a fingerprint that is neither a base particle nor a
            // member of one of their substitution groups.
            int counterIndex = counterMap.get(derivedfp);
            if (counterIndex == counterMap.getDefaultValue()) {
                String displayName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                return "The derived type allows element " + Err.wrap(displayName, Err.ELEMENT) + " but the base type does not";

            } else if (derivedfp != baseParticleArray[counterIndex].getFingerprint() && !derivedElement.getDeclaration().isGlobal()) {
                // we have a local element declaration that substitutes for another element. The constraints on
                // substitution use the existence of an element declaration in the static context; because there isn't one, we fail.
                String derivedName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                String baseName = compiler.getNamePool().getDisplayName(baseParticleArray[counterIndex].getFingerprint());
                return "The derived type allows element " + Err.wrap(derivedName, Err.ELEMENT) +
                        " but this cannot substitute for element " + Err.wrap(baseName, Err.ELEMENT) +
                        " because it is a local element declaration";

            } else {
                minCounters[counterIndex] += derivedElement.getMinOccurs();
                // a maxOccurs of -1 means unbounded
                if (derivedElement.getMaxOccurs() == -1) {
                    // An unbounded derived maxOccurs is accepted only if the base maxOccurs is
                    // also unbounded.
                    if (baseParticleArray[counterIndex].getMaxOccurs() == -1) {
                        // no problem
                    } else {
                        String displayName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                        return "The derived type unlimited occurrences of element "
                                + Err.wrap(displayName, Err.ELEMENT) + " but the base type does not";
                    }
                } else {
                    // Only finite maxima are added to the total. The check is made after each
                    // addition, so the first particle that pushes the total past the base limit is
                    // the one reported.
                    maxCounters[counterIndex] += derivedElement.getMaxOccurs();
                    int baseMax = baseParticleArray[counterIndex].getMaxOccurs();
                    if (!(baseMax == -1 || maxCounters[counterIndex] <= baseMax)) {
                        String displayName = compiler.getNamePool().getDisplayName(baseParticleArray[counterIndex].getFingerprint());
                        return "The derived type allows more occurrences (" +
                                maxCounters[counterIndex] + ") of element " +
                                Err.wrap(displayName, Err.ELEMENT) +
                                " than the base type allows (" + baseMax + ")";
                    }

                }
                ElementDecl baseElement = baseParticleArray[counterIndex].getDeclaration();

                // The derived declaration must also be compatible with the base declaration. The
                // first problem found is returned as the message.
                String err = UserComplexType.elementParticleMatches(
                    baseElement, derivedElement.getDeclaration(), compiler);
                if (err != null) {
                    return err;
                }

                // The type is checked against the base element's type, honouring that type's block
                // setting. On failure, the SchemaException is replaced by a fixed message, and its
                // own detail is not passed on.
                try {
                    derivedElement.getDeclaration().getType()
                            .checkTypeDerivationIsOK(
                                    baseElement.getType(),
                                    baseElement.getType().getBlock());
                } catch (SchemaException err2) {
                    String displayName = compiler.getNamePool().getDisplayName(derivedElement.getFingerprint());
                    return "The type of element " + Err.wrap(displayName, Err.ELEMENT)
                            + " in the derived type is not validly derived from the type of the corresponding element in the base type";
                }
            }
        }

        // Minimum totals can only be judged after every derived particle has been counted. A base
        // particle that is never matched has a total of 0, which produces the "not permitted"
        // message.
        for (int i=0; i<minCounters.length; i++) {
            if (minCounters[i] < baseParticleArray[i].getMinOccurs()) {
                String displayName = compiler.getNamePool().getDisplayName(baseParticleArray[i].getFingerprint());
                if (minCounters[i] == 0) {
                    return "Element " + Err.wrap(displayName, Err.ELEMENT)
                            + " is mandatory in the base type, but is not permitted in the derived type";
                } else {
                    return "Element " + Err.wrap(displayName, Err.ELEMENT)
                            + " allows a smaller number of occurrences (" + minCounters[i]
                            + ") in the derived type than the minimum required by the base type ("
                            + baseParticleArray[i].getMinOccurs() + ")";
                }
            }
        }

        return null;
    }


}
