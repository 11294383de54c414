/*
 * Handles xs:restriction and xs:extension according to where they sit. Under xs:simpleType,
 * prepareAttributes marks the parent's simple type as a restriction of @base. Under simpleContent
 * or complexContent, it sets the base and derivation method on the enclosing complex type. A
 * simpleContent restriction with a resolved base also gets a new anonymous simple type for its
 * content. The facetSeen and simpleTypeSeen flags are set only in acceptOtherChild, and validate
 * reads them after the children have been processed. postValidate finally makes any xs:simpleType
 * child the base of that simple type.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.type.SchemaException;

/**
 * Schema element node representing an xs:restriction or xs:extension in a schema document:
 * within xs:simpleType it completes the simple type definition; within xs:simpleContent or
 * xs:complexContent it gives the enclosing complex type its base type, derivation method and
 * content. A restriction within xs:simpleContent that has facets or an xs:simpleType child
 * defines an anonymous content type restricting the content type of the base type.
 */

public class XSDDerivation extends SchemaElement {

    /**
     * The simple type restricted: that of the xs:simpleType parent, or the content type
     */
    private SimpleTypeDefinition simpleType;
    /**
     * Non-null only when the parent is simpleContent or complexContent inside an xs:complexType.
     */
    private UserComplexType complexType;
    private int baseFingerprint = -1;
    private boolean facetSeen = false;
    private boolean simpleTypeSeen = false;

    public XSDDerivation() {}

    /**
     * Read the base type and record the derivation on the type being defined
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();
        String[] allowed = {"base", "id"};
        allowAttributes(atts, allowed);
        processId();
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        // Any local name other than "extension" is treated as a restriction.
        boolean extension = getLocalPart().equals("extension");
        String base = atts.getValue("", "base");
        if (base != null) {
            try {
                baseFingerprint = getFingerprint(base, 0);
            } catch (SchemaException err) {
                error(err.getMessage());
            }
        }
        NodeInfo parent = getParent();
        if (parent instanceof XSDSimpleType) {
            if (extension) {
                return;     // reported by the content check of xs:simpleType
            }
            simpleType = ((XSDSimpleType)parent).getSimpleTypeDefinition();
            simpleType.setDerivationMethodName("restriction");
            if (baseFingerprint != -1) {
                // The base is set only when @base resolved; an xs:simpleType child can supply it
                // instead in postValidate.
                simpleType.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));
            }
        } else if (parent instanceof XSDSimpleContent && parent.getParent() instanceof XSDComplexType) {
            complexType = ((XSDComplexType)parent.getParent()).getComplexType();
            // The method name is the element's own local name, "restriction" or "extension".
            complexType.setDerivationMethodName(getLocalPart());
            if (base == null) {
                missingAttribute("base");
            } else if (baseFingerprint != -1) {
                complexType.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));
            }
            // Only simpleContent gives the type simple content; XSDComplexContent is a subclass
            // and must be excluded here.
            if (!(parent instanceof XSDComplexContent)) {
                complexType.setSimpleContent(true);
                // Only a restriction with a resolved base gets an anonymous content type. For an
                // extension simpleType stays null, so acceptOtherChild refuses facets and
                // simpleType children.
                if (!extension && baseFingerprint != -1) {
                    simpleType = new SimpleTypeDefinition(config);
                    simpleType.setLocator(this);
                    simpleType.setNameCode(allocateAnonymousNameCode());
                    simpleType.setIsAnonymousType(true);
                    simpleType.setDerivationMethodName("restriction");
                    simpleType.setBaseTypeReference(new TypeReference(baseFingerprint, config, this));
                }
            }
        }
    }

    /**
     * Check the content. Within xs:simpleType: (annotation?, simpleType?, facets*); within
     * xs:simpleContent the attributes and assertions may follow; within xs:complexContent:
     * (annotation?, model group?, attributes, anyAttribute?, assert*).
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        if (complexType != null) {
            validateTypeContent(complexType, getParent() instanceof XSDComplexContent, compiler);
            // The anonymous content type is attached only if a facet or simpleType child refined
            // it; a bare restriction leaves it unattached.
            if (facetSeen || simpleTypeSeen) {
                TypeReference ref = new TypeReference(simpleType.getFingerprint(),
                        (SchemaAwareConfiguration)getConfiguration(), this);
                // The reference is bound directly to the anonymous type object, so nothing has to
                // be looked up by its fingerprint.
                ref.setTarget(simpleType);
                complexType.setSimpleContentTypeReference(ref);
            }
        } else if (simpleType != null) {
            // This branch is reached only under xs:simpleType, where simpleType is set even when
            // @base is missing.
            boolean first = true;
            AxisIterator iter = iterateAxis(Axis.CHILD);
            while (true) {
                NodeInfo child = (NodeInfo)iter.next();
                if (child == null) break;
                if (child.getFingerprint() == StandardNames.XS_ANNOTATION) {
                    if (!first) {
                        mustBeFirstElement("annotation");
                    }
                } else if (!acceptOtherChild(child)) {
                    illegalElement(child);
                }
                first = false;
            }
            // Example: <xs:restriction> with neither @base nor an xs:simpleType child is reported
            // here.
            if (baseFingerprint == -1 && !simpleTypeSeen) {
                error("xs:restriction must have a @base attribute or an xs:simpleType child");
            }
        }
    }

    /**
     * Accept the xs:simpleType child and the facets of a restriction of a simple type
     */

    protected boolean acceptOtherChild(NodeInfo child) throws SchemaException {
        if (simpleType == null) {
            return false;
        }
        // One simpleType child is accepted, and only before any facet; a second or later one
        // returns false and is reported as illegal.
        if (child instanceof XSDSimpleType && !simpleTypeSeen && !facetSeen) {
            // Inside a complex type @base names the complex base and the child refines its
            // content, so both may appear.
            if (complexType == null && baseFingerprint != -1) {
                mutuallyExclusiveElementAndAttribute("simpleType", "base");
            }
            simpleTypeSeen = true;
        } else if (child instanceof XSDFacet) {
            Facet facet = ((XSDFacet)child).getFacet();
            // A facet element that produced no facet adds nothing but still counts as seen, so
            // later simpleType children are refused.
            if (facet != null) {
                simpleType.addFacet(facet);
            }
            facetSeen = true;
        } else {
            return false;
        }
        return true;
    }

    /**
     * Make an anonymous xs:simpleType child the base of the restricted simple type
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        if (simpleType == null) {
            return;
        }
        // The base set here replaces the one from @base. For simple content this swaps the complex
        // base for the child's anonymous type as the base of the content type.
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            if (child instanceof XSDSimpleType) {
                simpleType.setBaseTypeReference(makeTypeReference((XSDSimpleType)child));
            }
        }
    }
}
