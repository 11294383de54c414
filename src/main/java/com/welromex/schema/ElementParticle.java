package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.sort.IntHashSet;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.UnresolvedReferenceException;

/**
 * An ElementParticle: normally used for the common case where a particle refers to a single
 * element declaration, but it can also represent the case where the element name is specified
 * directly in the schema
 */

public class ElementParticle extends Particle implements UserSchemaComponent {

    /**
     * The referenced declaration is not set here; it comes from setReference or from fixup. Until
     * then only the name-code methods such as getName and getDisplayName can be used.
     */
    public ElementParticle(SchemaAwareConfiguration config, SourceLocator locator) {

        // it's as well to get the minOccurs and maxOccurs defaults right
        setMinOccurs(1);
        setMaxOccurs(1);

        setLocator(locator);

        setConfiguration(config);

        symbolSpace = SymbolSpace.ELEMENT;
    }

    /**
     * Get the display name of the element declaration to which this particle refers
     *
     * @return the display name of the element declaration
     */

    public String getDisplayName() {
        return getConfiguration().getNamePool().getDisplayName(nameCode);
    }

    /**
     * Get the URI part of the name of the element declaration to which this particle refers
     */

    public String getNamespaceURI() {
        // Unlike getName, this needs the reference to be resolved, because the URI comes from the
        // declaration's target namespace and not from the name code.
        return getDeclaration().getTargetNamespace();
    }

    /**
     * Get the local part of the name of the element declaration to which this particle refers
     */

    public String getName() {
        return getConfiguration().getNamePool().getLocalName(nameCode);
    }

    /**
     * Get the declaration of the element to which this particle refers
     *
     * @return the referenced ElementDecl object.
     * @throws UnresolvedReferenceException
     *          if the ElementDecl has not yet been fixed up
     */

    public ElementDecl getDeclaration() throws UnresolvedReferenceException {
        return (ElementDecl)getTarget();
    }

    /**
     * Set the target declaration to which this ElementReference refers. Used only
     * when locally-defined elements are encountered.
     *
     * @param decl the target element declaration
     */

    public void setReference(ElementDecl decl) {
        // The name code is copied from the declaration so that the name-based lookups in this
        // class agree with the target.
        setNameCode(decl.getNameCode());
        setTarget(decl);
    }

    /**
     * Determine whether this particle can match the empty sequence
     *
     * @return true if this particle is emptiable
     */

    public boolean isEmptiable() {
        // Only minOccurs matters here, because a single element term always needs at least one
        // element.
        return (getMinOccurs() == 0);
    }

    /**
     * Determine whether this particle is pointless, that is, whether the effect of the
     * particle on an instance would be no different if it were absent
     *
     * @param container the containing modelgroup
     * @return true if the particle is pointless
     */

    public boolean isPointless(ModelGroup container) {
        return false;   // an element is never pointless
    }

    /**
     * Perform fixup, removing references to global named schema components (elements etc) and replacing them with
     * the referenced objects
     *
     * @param compiler the schema compiler
     * @return true if the fixup actually did any fixup at all
     * @throws net.sf.saxon.type.SchemaException
     *                              if an invalid schema is detected
     * @throws UnresolvedReferenceException
     *                              if an element or content-type declaration is missing
     */

    public boolean fixup(SchemaCompiler compiler) throws SchemaException, UnresolvedReferenceException {
        boolean result = true;
        // Status 2 is set before the declaration is fixed up. A recursive reference back to this
        // particle then sees a non-zero status and skips the declaration, which ends the
        // recursion.
        if (getFixupStatus() == 0) {
            // fixup not yet started: mark it as in progress
            setFixupStatus(2);
            ElementDecl e = (ElementDecl)PreparedSchema.validateReference(this, compiler);
            if (e == null) {
                // error already reported; mark fixup as failed
                setFixupStatus(4);
                return false;
            }
            // The result reflects only the declaration's own fixup; status 3 is recorded below
            // either way.
            result &= e.fixup(compiler);
        }
        // fixup done
        setFixupStatus(3);
        return result;
    }

    /**
     * Perform validation of a particle in the schema. Specifically, since elements have
     * consistency rules which must be validated against other declarations of the same name,
     * validation is performed first on the element declaration. The method also (and this is one
     * reason for performing it on element declarations) checks for most of the illegal restrictions
     * of one content type by another.
     *
     * @param compiler the schema compiler
     * @throws net.sf.saxon.type.SchemaException
     *          if invalidities are found in the schema
     */

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        switch(getValidationStatus()){
            case 2:
                // validation in progress: recursively referenced element, this is acceptable
                return true;
            case 3:
                // already valid
                return true;
            case 4: case 5:
                // invalid or deleted: can't report more errors
                return false;
            default: {
                // An unresolved reference gets one more attempt to resolve. If that fails, the
                // error is reported once, and status 5 makes later calls return false without
                // reporting it again.
                if (!isResolved()) {
                    tryToResolve(compiler);
                    if (!isResolved()) {
                        String err = "Element " + Err.wrap(getDisplayName()) + " is referenced, but has not been declared";
                        compiler.error(err, this);
                        setValidationStatus(5);
                        return false;
                    }
                }
                // Marking 2 before the declaration is validated means a recursive reference
                // returns true at case 2 instead of looping.
                setValidationStatus(2);
                boolean valid = getDeclaration().validate(compiler);
                setValidationStatus(valid ? 3 : 4);
                return valid;
            }
        }
    }

    /**
     * Compiling a particle ensures that if the declared type is a user-defined complex type,
     * that type is compiled
     */

    public void compile(SchemaCompiler compiler) throws SchemaException {
        // only compile particles that have been validated successfully
        if (getValidationStatus() != 3) return;
        // Only a user-defined complex type is compiled here; any other type needs nothing from
        // this particle.
        SchemaType localType = getDeclaration().getType();
        if (localType instanceof UserComplexType) {
            ((UserComplexType)localType).compile(compiler);
        }
    }

    /**
     * Get the Term corresponding to this Particle
     *
     * @return the term
     */

    public Term getTerm() {
        return getDeclaration();
    }

    /**
     * Get the schema type of the nodes matching this particle with a particular name.
     * Returns null if this particle (and its term) does not contain the node.
     */

    public SchemaType getElementParticleType(int fingerprint) {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // Masking with FP_MASK keeps the low 20 bits of the name code, which is the part
            // compared with fingerprints throughout this class.
            if (fingerprint == (nameCode & NamePool.FP_MASK)) {
                return decl.getType();
            }
            // Members of the head element's substitution group may also appear in this position,
            // each with its own declared type.
            Set subsGroup = decl.getSubstitutionGroupMembers();
            Iterator iter = subsGroup.iterator();
            while (iter.hasNext()) {
                ElementDecl mem = (ElementDecl)iter.next();
                if (mem.getFingerprint() == fingerprint) {
                    return mem.getType();
                }
            }
            // Null tells the caller that this particle allows no element with this name.
            return null;
        } catch (UnresolvedReferenceException e) {
            // the declaration has already been validated successfully
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Determine the cardinality of the ElementParticle with a particular name.
     * The particle does not contain elements other than the ones reported
     */

    public int getElementParticleCardinality(int fingerprint) {
        if (fingerprint == (nameCode & NamePool.FP_MASK)) {
            return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
        }
        ElementDecl decl = (ElementDecl)getTarget();
        Set subsGroup = decl.getSubstitutionGroupMembers();
        Iterator iter = subsGroup.iterator();
        while (iter.hasNext()) {
            ElementDecl mem = (ElementDecl)iter.next();
            if (mem.getFingerprint() == fingerprint) {
                // A substitution-group member takes this particle's own minOccurs and maxOccurs,
                // the same as the head element.
                return computeParticleCardinality(getMinOccurs(), getMaxOccurs());
            }
        }
        return StaticProperty.ALLOWS_ZERO;
    }

    /**
     * Gather the names of all elements that can appear directly within this particle
     *
     * @param result a set to which the fingerprints of the names of elements that can appear in this position are added
     * @param ignoreWildcards true if elements allowed by a wildcard are to be ignored
     * @throws SchemaException
     */

    public void gatherAllPermittedElements(IntHashSet result, boolean ignoreWildcards) throws SchemaException {
        try {
            ElementDecl decl = (ElementDecl)getTarget();
            // The head name and every substitution-group member are added. ignoreWildcards has no
            // effect, because an element particle holds no wildcard.
            result.add(nameCode & NamePool.FP_MASK);
            Set subsGroup = decl.getSubstitutionGroupMembers();
            Iterator iter = subsGroup.iterator();
            while (iter.hasNext()) {
                ElementDecl mem = (ElementDecl)iter.next();
                result.add(mem.getNameCode() & NamePool.FP_MASK);
            }
        } catch (UnresolvedReferenceException e) {
            // the declaration has already been validated successfully
            throw new IllegalStateException(e.getMessage());
        }
    }

    /**
     * Produce a string representation of this ElementParticle, the name of the element declaration referred to
     *
     * @return the name of the referenced element
     */

    public String toString() {
        // getName works from the name code, so this also works before the reference is resolved.
        return "ElementParticle " + getName();
    }

    /**
     * Serialize the ElementParticle as an elementParticle element
     *
     * @param serializer the schema serializer
     * @throws net.sf.saxon.trans.XPathException
     *          if any error occurs
     */

    public void serializeParticle(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("elementParticle");
        serializer.emitAttribute("minOccurs", "" + getMinOccurs());
        // A negative maxOccurs is written as "unbounded".
        serializer.emitAttribute("maxOccurs", getMaxOccurs()<0 ? "unbounded" : ("" + getMaxOccurs()));
        serializer.emitAttribute("ref", serializer.getId(getTarget(), false));
        serializer.endElement();
    }


}
