/*
 * Builds the model of one xs:alternative element in a schema document as a TypeAlternative.
 * prepareAttributes works out the default element namespace for XPath, compiles the test attribute
 * against a static context that resolves prefixes through this element's namespace declarations,
 * and records any type attribute as a TypeReference. validate checks the children against the
 * state tables for (annotation?, (simpleType|complexType)?) and reports an inline type used
 * together with a type reference. postValidate sets a reference targeting any inline type
 * definition, so both later methods rely on prepareAttributes having created the alternative.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.TypeAlternative;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserDefinedType;
import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Handler for xs:alternative element in schema document
 */

public class XSDAlternative extends AnnotationParent {

    /**
     * Null until prepareAttributes runs; validate, postValidate and the getter all read it, so
     * prepareAttributes must come first.
     */
    private TypeAlternative alternative = null;

    /**
     * Method to handle the attribute list
     */

    public void prepareAttributes() throws SchemaException {
        AttributeCollection atts = getAttributeList();

        String[] allowed = new String[]{"id", "test", "type", "xpathDefaultNamespace"};
        allowAttributes(atts, allowed);

        final String uri;
        String xpathDefaultNamespace = atts.getValue("", "xpathDefaultNamespace");
        // With no local xpathDefaultNamespace the schema-level setting is used, and the equals
        // calls below assume that value is non-null.
        if (xpathDefaultNamespace == null) {
            xpathDefaultNamespace = getXSDSchema().getXPathDefaultNamespace();
        }
        // The keywords map as follows: ##defaultNamespace to the namespace bound to the empty
        // prefix in scope here, ##targetNamespace to the schema's target namespace, ##local to the
        // empty string (no namespace); any other value is used as a literal URI, e.g. "##local"
        // makes unprefixed element names in the test match only no-namespace elements.
        if (xpathDefaultNamespace.equals("##defaultNamespace")) {
            uri = getURIForPrefix("", true);
        } else if (xpathDefaultNamespace.equals("##targetNamespace")) {
            uri = getXSDSchema().getTargetNamespace();
        } else if (xpathDefaultNamespace.equals("##local")) {
            uri = "";
        } else {
            uri = xpathDefaultNamespace;
        }

        String testAtt = atts.getValue("", "test");
        XPathExpression xpath = null;
        // Without a test attribute xpath stays null, and the TypeAlternative is built with a null
        // expression and null source text.
        if (testAtt != null) {
            // Prefixes in the test are resolved through this element's in-scope namespaces (see
            // XPathStaticContext), and unprefixed element names take the uri resolved above.
            XPathStaticContext env = new XPathStaticContext(getConfiguration());
            env.setDefaultElementNamespace(uri);
            XPathEvaluator xpe = new XPathEvaluator(getSchema().getConfiguration());
                 try {
                     xpe.setStaticContext(env);
                     xpath = xpe.createExpression(testAtt);
                 } catch (XPathException err) {
                     // A test that does not compile is reported, then replaced by false() so the
                     // alternative still exists but never selects its type; if even false() fails,
                     // xpath stays null.
                     error(err.getMessage());
                     try {
                        xpath = xpe.createExpression("false()");
                     } catch (XPathException e) {
                         // no action
                     }
                 }
        }
        final SchemaAwareConfiguration config = getSchema().getConfiguration();

        alternative = new TypeAlternative(config, xpath, testAtt);
        // The namespace context, default element namespace and base URI are stored alongside the
        // compiled expression and its source text.
        alternative.setNamespaceContext(makeNamespaceContext());
        alternative.setDefaultElementNamespace(uri);
        alternative.setBaseURI(getBaseURI());

        String typeAtt = atts.getValue("", "type");
        if (typeAtt != null) {
            try {
                // A SchemaException from resolving the QName or building the reference is reported
                // through error rather than propagated, and then no type reference is set.
                int fp = getFingerprint(typeAtt, 0);
                // some built-in types are accepted with a warning, others are rejected
                if (fp == StandardNames.XS_YEAR_MONTH_DURATION || fp == StandardNames.XS_DAY_TIME_DURATION) {
                    // After either message below the reference is still recorded; duration
                    // subtypes only warn, while anyAtomicType and untyped are reported as errors.
                    warning("Type " + typeAtt + " is recognized by Saxon but is not interoperable");
                } else if (fp == StandardNames.XS_ANY_ATOMIC_TYPE || fp == StandardNames.XS_UNTYPED) {
                    error("Type " + typeAtt + " cannot be used as an element type");
                }
                alternative.setTypeReference(new TypeReference(fp, config, this));
             } catch (SchemaException err) {
                error(err.getMessage());
            }
        }

        processId();
    }

    /**
     * Validate the attributes of this node
     * @param compiler the schema compiler
     * @throws SchemaException if there is a schema validity error in this part of the schema
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
        // checkContentModel walks the children through stateTerms and stateTargets, so an
        // out-of-order or repeated child is rejected before the loop below runs.
        checkContentModel(stateTerms, stateTargets);
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            // Only simpleType and complexType children matter here; annotations and any other
            // child fall through the switch with no action.
            final int childfp = child.getFingerprint();
            switch(childfp) {
                case StandardNames.XS_COMPLEX_TYPE:
                    // A non-null reference here means a type attribute was recorded in
                    // prepareAttributes, or a reference was already set by postValidate if that
                    // has run.
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("complexType", "type");
                    }
                    break;
                case StandardNames.XS_SIMPLE_TYPE:
                    if (alternative.getTypeReference() != null) {
                        mutuallyExclusiveElementAndAttribute("simpleType", "type");
                    }
                    break;
            }
        }
    }

    // Content model: (annotation?, (simpleType|complexType)?)

    /**
     * Permitted children in state 0 (the initial state)
     */

    private static final int[] state0terms =
          {StandardNames.XS_ANNOTATION, StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_COMPLEX_TYPE};
    /**
     * Each terms array lists the child fingerprints accepted in that state, and the targets array
     * at the same index gives the next state; e.g. annotation in state 0 moves to 1, simpleType
     * then moves to 2, where nothing more is accepted.
     */
    private static final int[] state0targets = {1, 2, 2};

    /**
     * Permitted children in state 1
     */

    private static final int[] state1terms = {StandardNames.XS_SIMPLE_TYPE, StandardNames.XS_COMPLEX_TYPE};
    private static final int[] state1targets = {2, 2};

    /**
     * Permitted children in state 2
     */

    private static final int[] state2terms = {};
    private static final int[] state2targets = {};

    /**
     * Indexed by state number, so row n of stateTerms pairs with row n of stateTargets.
     */
    private static final int[][] stateTerms =
          {state0terms, state1terms, state2terms};
    private static final int[][] stateTargets =
          {state0targets, state1targets, state2targets};

    /**
     * All three states are accepting, so no children, a lone annotation, or an annotation followed
     * by one inline type are all complete.
     */
    protected boolean isFinalState(int state) {
        return state == 0 || state == 1 || state == 2;
    }


    /**
     * PostValidate method - checks constraints on values of attributes.
     * @param compiler the schema compiler
     * @throws SchemaException if there is a validation failure
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            final int childfp = child.getFingerprint();
            switch(childfp) {
                case StandardNames.XS_COMPLEX_TYPE: {
                    // For an inline complexType the reference uses the definition's fingerprint
                    // and is bound straight to that definition via setTarget, replacing any
                    // reference set earlier.
                    UserDefinedType schemaType = ((XSDComplexType)child).getComplexType();
                    TypeReference ref = new TypeReference(
                            schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                    break;
                }
                case StandardNames.XS_SIMPLE_TYPE: {
                    // Mirrors the complexType case; as the last case it needs no break.
                    UserDefinedType schemaType = ((XSDSimpleType)child).getSimpleTypeDefinition();
                    TypeReference ref = new TypeReference(
                            schemaType.getFingerprint(), config, child);
                    ref.setTarget(schemaType);
                    alternative.setTypeReference(ref);
                }
            }
        }
    }

    /**
     * Returns null if prepareAttributes has not yet run.
     */
    public TypeAlternative getTypeAlternative() {
        return alternative;
    }

    /**
     * Static context for compiling the test; an undeclared prefix raises XPathException, so
     * compilation fails and prepareAttributes reports it and falls back to false().
     */
    private class XPathStaticContext extends IndependentContext {

        public XPathStaticContext(Configuration config) {
            super(config);
        }

        public String getURIForPrefix(String prefix) throws XPathException {
            String uri = XSDAlternative.this.getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new XPathException("Prefix " + prefix + " has not been declared");
            }
            return uri;
        }
    }

}
