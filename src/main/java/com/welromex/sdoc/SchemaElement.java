/*
 * Supplies the shared machinery of every element in a schema document: parsing of common
 * attributes such as id, occurrence limits, booleans and final or block lists; resolution of
 * lexical QNames to name pool codes; and checking of child sequences. Children are checked either
 * in the fixed order that validateTypeContent applies to complex types or by a state table given
 * to checkContentModel. Errors are counted on the enclosing xs:schema element and passed to the
 * compiler, found through the node factory or else through that element. Most parsing helpers
 * report a bad value and return a fallback, so a pass can continue and collect further errors.
 */
package com.welromex.sdoc;

import com.welromex.schema.AttributeGroupDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.Particle;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.TypeReference;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.HashSet;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.AttributeCollection;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.QNameException;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.Type;

/**
 * An element node in a schema document. There is one subclass per kind of xs: element.
 * Compilation runs in three phases: prepareAttributes (pre-order over the whole document),
 * validate, and postValidate, which completes the schema components.
 */

public abstract class SchemaElement extends ElementImpl {

    /**
     * Attributes in this namespace are rejected by allowAttributes, while attributes in every
     * other namespace are accepted.
     */
    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    /**
     * The factory that created this node; it holds the pipeline and the compiler of the read
     */
    private SchemaNodeFactory nodeFactory;

    /**
     * Package-private. If it is never called, getSchemaCompiler falls back to the xs:schema
     * element and processId skips its uniqueness check.
     */
    void setSchemaNodeFactory(SchemaNodeFactory factory) {
        this.nodeFactory = factory;
    }

    /**
     * Get the node factory used to build the schema document containing this element
     * @return the node factory
     */

    public SchemaNodeFactory getSchemaNodeFactory() {
        return nodeFactory;
    }

    /**
     * Read and check the attributes of this element. Called once, in pre-order.
     * @throws SchemaException for fatal errors only; others are reported through error()
     */

    public abstract void prepareAttributes() throws SchemaException;

    /**
     * Check the element and its children once all attributes have been prepared.
     * The default does nothing.
     * @param compiler the schema compiler
     * @throws SchemaException for fatal errors
     */

    public void validate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Finish the work after validation, building the schema components. The default does nothing.
     * @param compiler the schema compiler
     * @throws SchemaException for fatal errors
     */

    public void postValidate(SchemaCompiler compiler) throws SchemaException {
    }

    /**
     * Say whether the content model may end in a given state (see checkContentModel)
     * @param state the state reached
     * @return true if the element's content may end here
     */

    protected boolean isFinalState(int state) {
        // Accepting every state means checkContentModel reports incomplete content only for
        // subclasses that override this.
        return true;
    }

    /**
     * Get the compiler that is reading this schema document
     * @return the schema compiler, or null if it cannot be found
     */

    public SchemaCompiler getSchemaCompiler() {
        // The factory's compiler is preferred; the xs:schema element is asked only when there is
        // no factory or the factory has no compiler.
        if (nodeFactory != null && nodeFactory.getSchemaCompiler() != null) {
            return nodeFactory.getSchemaCompiler();
        }
        XSDSchema xsd = getXSDSchema();
        return (xsd == null ? null : xsd.getSchemaCompiler());
    }

    /**
     * Get the nearest xs:schema element: this element or an ancestor
     * @return the containing xs:schema element, or null if there is none
     */

    public XSDSchema getXSDSchema() {
        // Starts at this node, so an XSDSchema returns itself; the walk up through getParent ends
        // at the tree root.
        NodeInfo node = this;
        while (node != null) {
            if (node instanceof XSDSchema) {
                return (XSDSchema)node;
            }
            node = node.getParent();
        }
        return null;
    }

    /**
     * Get the schema to which the components of this schema document are added
     * @return the schema of the containing xs:schema element
     */

    public SingleNamespaceSchema getSchema() {
        // Assumes an enclosing xs:schema element: with none, getXSDSchema gives null and this call
        // throws NullPointerException.
        return getXSDSchema().getSchema();
    }

    /**
     * Get the definition of the simple type that contains this element (for xs:list, xs:union,
     * xs:restriction of a simple type)
     * @return the definition owned by the nearest xs:simpleType ancestor
     * @throws SchemaException if there is no such ancestor
     */

    public SimpleTypeDefinition getContainingSimpleType() throws SchemaException {
        // The search starts at the parent, so an xs:simpleType element calling this gets the
        // definition of an enclosing xs:simpleType, not its own.
        NodeInfo node = getParent();
        while (node != null) {
            if (node instanceof XSDSimpleType) {
                return ((XSDSimpleType)node).getSimpleTypeDefinition();
            }
            node = node.getParent();
        }
        throw new SchemaException(Err.wrap(getDisplayName(), Err.ELEMENT) +
                " must be within an xs:simpleType element");
    }

    // Error reporting

    /**
     * Report a recoverable error in the schema document. The error is counted.
     * @param message the message
     * @throws SchemaException if the error listener decides to abandon processing
     */

    public void error(String message) throws SchemaException {
        error(message, this);
    }

    /**
     * Report a recoverable error at a given location (for example a child node)
     */

    private void error(String message, SourceLocator loc) throws SchemaException {
        // The count is raised before reporting, so it also includes errors that end up thrown.
        XSDSchema xsd = getXSDSchema();
        if (xsd != null) {
            xsd.incrementErrorCount();
        }
        SchemaCompiler compiler = getSchemaCompiler();
        // Without a compiler there is no listener to decide, so every error is thrown at once with
        // its location attached.
        if (compiler == null) {
            SchemaException err = new SchemaException(message);
            err.setLocator(loc);
            throw err;
        }
        compiler.error(message, loc);
    }

    /**
     * Report a warning about the schema document
     * @param message the message
     * @throws SchemaException if the error listener decides to abandon processing
     */

    public void warning(String message) throws SchemaException {
        // Without a compiler, a warning is dropped.
        SchemaCompiler compiler = getSchemaCompiler();
        if (compiler != null) {
            compiler.warning(message, this);
        }
    }

    /**
     * Report that a required attribute is absent
     * @param name the local name of the attribute
     */

    protected void missingAttribute(String name) throws SchemaException {
        error(Err.wrap(getDisplayName(), Err.ELEMENT) + " must have a @" + name + " attribute");
    }

    /**
     * Report an invalid attribute value
     * @param name the attribute name
     * @param value the value found
     * @param reason an explanation, or null
     */

    protected void invalidAttributeValue(String name, String value, String reason) throws SchemaException {
        error("Invalid value " + Err.wrap(value) + " for @" + name + " of " +
                Err.wrap(getDisplayName(), Err.ELEMENT) + (reason == null ? "" : ". " + reason));
    }

    /**
     * Report a child element that is not allowed here
     * @param child the offending child
     */

    protected void illegalElement(NodeInfo child) throws SchemaException {
        // An element child is given as the error location; for text, the location is this element.
        if (child.getNodeKind() == Type.ELEMENT) {
            error("Element " + Err.wrap(child.getDisplayName(), Err.ELEMENT) +
                    " is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT), child);
        } else {
            error("Text is not allowed as a child of " + Err.wrap(getDisplayName(), Err.ELEMENT));
        }
    }

    /**
     * Report a second global component of the same kind with the same name
     * @param kind the kind of component, for example "element declaration"
     * @param name the name of the component
     */

    protected void duplicate(String kind, String name) throws SchemaException {
        error("Duplicate " + kind + " " + Err.wrap(name) + " in the schema");
    }

    /**
     * Report a child element that may appear only once
     * @param name the local name of the child
     */

    protected void duplicateElement(String name) throws SchemaException {
        error(Err.wrap(getDisplayName(), Err.ELEMENT) + " must not have more than one xs:" + name + " child");
    }

    /**
     * Report a child element that must come before its siblings
     * @param name the local name of the child
     */

    protected void mustBeFirstElement(String name) throws SchemaException {
        error("The xs:" + name + " child of " + Err.wrap(getDisplayName(), Err.ELEMENT) + " must come first");
    }

    /**
     * Report a child element and an attribute that must not both be present
     * @param elem the local name of the child
     * @param att the name of the attribute
     */

    protected void mutuallyExclusiveElementAndAttribute(String elem, String att) throws SchemaException {
        error(Err.wrap(getDisplayName(), Err.ELEMENT) + " must not have both an xs:" + elem +
                " child and a @" + att + " attribute");
    }

    // Attribute checks

    /**
     * Check that the element has only the permitted attributes. Attributes in a namespace other
     * than the XML Schema namespace are always permitted.
     * @param atts the attributes of the element
     * @param allowedLocalNames the permitted no-namespace attribute names
     */

    protected void allowAttributes(AttributeCollection atts, String[] allowedLocalNames) throws SchemaException {
        // Each attribute's name code is split into URI and local name through the name pool.
        // No-namespace names must appear in allowedLocalNames, names in the XML Schema namespace
        // are always errors, and all others pass. Example: with {"name", "id"}, @name passes and
        // @type is reported.
        NamePool pool = getNamePool();
        for (int i = 0; i < atts.getLength(); i++) {
            int nc = atts.getNameCode(i);
            String uri = pool.getURI(nc);
            String local = pool.getLocalName(nc);
            // Every bad attribute is reported; the loop does not stop at the first.
            if (uri.length() == 0) {
                boolean ok = false;
                for (int a = 0; a < allowedLocalNames.length; a++) {
                    if (allowedLocalNames[a].equals(local)) {
                        ok = true;
                        break;
                    }
                }
                if (!ok) {
                    error("Attribute @" + local + " is not allowed on " + Err.wrap(getDisplayName(), Err.ELEMENT));
                }
            } else if (uri.equals(XS)) {
                error("Attribute @" + pool.getDisplayName(nc) + " is not allowed on " +
                        Err.wrap(getDisplayName(), Err.ELEMENT));
            }
        }
    }

    /**
     * Check the id attribute: it must be an NCName, unique within the schema document
     */

    protected void processId() throws SchemaException {
        // Only the no-namespace id attribute is read, and its absence is not an error.
        String id = getAttributeList().getValue("", "id");
        if (id == null) {
            return;
        }
        // The value is trimmed before the NCName check, and the trimmed form is what must be
        // unique.
        id = id.trim();
        if (!getConfiguration().getNameChecker().isValidNCName(id)) {
            invalidAttributeValue("id", id, "Must be a valid NCName");
            return;
        }
        // The id set comes from the node factory, so uniqueness covers every element built by that
        // factory. An id that fails the NCName check has already returned and is not added.
        if (nodeFactory != null) {
            HashSet ids = nodeFactory.getIds();
            // HashSet.add returns false when the id is already present, which marks the duplicate.
            if (!ids.add(id)) {
                error("Duplicate id value " + Err.wrap(id) + " in the schema document");
            }
        }
    }

    /**
     * Parse the value of a final, block, finalDefault or blockDefault attribute.
     * Bits: 1 restriction, 2 extension, 4 union, 8 list, 16 substitution.
     * @param attName the attribute name, for messages
     * @param value the attribute value
     * @param allowedBits the derivation methods that may appear (19 for block, 15 for final)
     * @return the bitmap of the methods listed; "#all" gives all the allowed bits
     */

    protected int parseFinalOrBlock(String attName, String value, int allowedBits) throws SchemaException {
        // Trimming keeps surrounding whitespace from hiding #all; #all is recognised only when it
        // stands alone.
        String v = value.trim();
        if (v.equals("#all")) {
            return allowedBits;
        }
        // Each listed name maps to 1 shifted by its index in names, matching the bits in the
        // method comment.
        int result = 0;
        String[] names = {"restriction", "extension", "union", "list", "substitution"};
        // Splitting an empty or blank value gives a single empty token, which is skipped, so such
        // a value yields 0.
        String[] tokens = v.split("[ \t\r\n]+");
        for (int t = 0; t < tokens.length; t++) {
            String tok = tokens[t];
            if (tok.length() == 0) {
                continue;
            }
            int bit = 0;
            for (int n = 0; n < names.length; n++) {
                if (names[n].equals(tok)) {
                    bit = 1 << n;
                    break;
                }
            }
            // A bad token is reported and left out, and later tokens are still read. Example:
            // "restriction list" with allowedBits 15 gives 1 | 8 = 9, while "substitution" gives
            // bit 16, and 16 & 15 = 0, so it is reported.
            if (bit == 0 || (bit & allowedBits) == 0) {
                invalidAttributeValue(attName, value, "Unknown or disallowed token " + Err.wrap(tok));
            } else {
                result |= bit;
            }
        }
        return result;
    }

    /**
     * Parse a minOccurs value
     * @param value the attribute value
     * @return the value as an integer (1 after an error)
     */

    protected int processMinOccurs(String value) throws SchemaException {
        int n = parseOccurs(value.trim());
        if (n < 0) {
            invalidAttributeValue("minOccurs", value, "Must be a non-negative integer");
            // Returning the default of 1 lets later checks, such as minOccurs against maxOccurs,
            // run on a sensible value.
            return 1;
        }
        return n;
    }

    /**
     * Parse a maxOccurs value
     * @param value the attribute value
     * @return the value as an integer; -1 for "unbounded" (1 after an error)
     */

    protected int processMaxOccurs(String value) throws SchemaException {
        String v = value.trim();
        // -1 is the internal mark for no upper bound, and processOccurs skips the comparison with
        // minOccurs when it sees it.
        if (v.equals("unbounded")) {
            return -1;
        }
        int n = parseOccurs(v);
        if (n < 0) {
            invalidAttributeValue("maxOccurs", value, "Must be a non-negative integer or 'unbounded'");
            return 1;
        }
        return n;
    }

    /**
     * Parse a non-negative integer; return -1 if it is not one. Very large values give Integer.MAX_VALUE.
     */

    private static int parseOccurs(String v) {
        // One leading plus is allowed, and a lone "+" becomes empty and fails. A minus sign fails
        // as a non-digit.
        if (v.startsWith("+")) {
            v = v.substring(1);
        }
        if (v.length() == 0) {
            return -1;
        }
        long n = 0;
        for (int i = 0; i < v.length(); i++) {
            char c = v.charAt(i);
            if (c < '0' || c > '9') {
                return -1;
            }
            // Accumulation stops once n reaches Integer.MAX_VALUE; because n was below it before
            // the step, n * 10 + 9 still fits in a long. The remaining characters are still
            // checked as digits. Example: "99999999999" gives Integer.MAX_VALUE, and "12a" gives
            // -1.
            if (n < Integer.MAX_VALUE) {
                n = n * 10 + (c - '0');
            }
        }
        return (int)Math.min(n, Integer.MAX_VALUE);
    }

    /**
     * Parse a boolean attribute ("true", "false", "1", "0", with whitespace collapsed)
     * @param name the attribute name
     * @param value the attribute value
     * @return the value (false after an error)
     */

    protected boolean processBooleanAttribute(String name, String value) throws SchemaException {
        // After trimming, only the four literal forms are accepted; anything else is reported and
        // treated as false.
        String v = value.trim();
        if (v.equals("true") || v.equals("1")) {
            return true;
        } else if (!(v.equals("false") || v.equals("0"))) {
            invalidAttributeValue(name, value, "Must be a boolean");
        }
        return false;
    }

    /**
     * Ask whether this element declares a global component: a child of xs:schema or xs:redefine
     */

    protected boolean isTopLevel() {
        NodeInfo parent = getParent();
        return parent instanceof XSDSchema || parent instanceof XSDRedefine;
    }

    /**
     * Allocate a name code for an anonymous type; the generated local name is not an NCName,
     * so it cannot clash with a user's name
     */

    protected int allocateAnonymousNameCode() {
        // The name depends on this element's hashCode, so repeated calls on one element give the
        // same name code, while distinct elements usually get distinct names.
        return getNamePool().allocate("", "", SimpleTypeDefinition.ANONYMOUS_PREFIX + hashCode());
    }

    /**
     * Add the attribute uses, attribute group references and attribute wildcard of the
     * children of this element (an xs:complexType or xs:attributeGroup) to an attribute group.
     * Attributes must come before the wildcard, and there may be only one wildcard.
     * @param child the child to add
     * @param group the attribute group holding the attributes
     * @param wildcardSeen true if an xs:anyAttribute has already been added
     * @return true if the child was an xs:attribute, xs:attributeGroup or xs:anyAttribute
     */

    protected boolean addAttributeChild(NodeInfo child, AttributeGroupDecl group, boolean wildcardSeen)
            throws SchemaException {
        // An attribute or attribute group that follows the wildcard is reported but is still added
        // to the group.
        if (child instanceof XSDAttribute || child instanceof XSDAttributeGroup) {
            if (wildcardSeen) {
                error("xs:anyAttribute must come after the attributes of " + Err.wrap(getDisplayName(), Err.ELEMENT));
            }
            if (child instanceof XSDAttribute) {
                AttributeUse use = ((XSDAttribute)child).getAttributeUse();
                // A null attribute use, or a reference code of -1, is skipped, so nothing is added
                // for that child.
                if (use != null) {
                    group.addAttributeUse(use);
                }
            } else {
                int ref = ((XSDAttributeGroup)child).getReferenceNameCode();
                if (ref != -1) {
                    group.addReference(ref, child);
                }
            }
            return true;
        } else if (child instanceof XSDAnyAttribute) {
            // A second wildcard is reported and is still passed to setAttributeWildcard. The
            // caller must update its own wildcardSeen, because this method cannot change the flag
            // it was given.
            if (wildcardSeen) {
                duplicateElement("anyAttribute");
            }
            group.setAttributeWildcard(((XSDAnyAttribute)child).getWildcard());
            return true;
        }
        return false;
    }

    /**
     * Get the particle that this element contributes to a content model
     * @return the particle; null if the element is not a particle, or after an error
     */

    public Particle getParticle() {
        return null;
    }

    /**
     * Make a type reference bound to the anonymous simple type of a child xs:simpleType
     */

    protected TypeReference makeTypeReference(XSDSimpleType child) throws SchemaException {
        SimpleTypeDefinition def = child.getSimpleTypeDefinition();
        // The reference carries the anonymous definition's fingerprint and is given the definition
        // itself as its target straight away.
        TypeReference ref = new TypeReference(def.getFingerprint(), (SchemaAwareConfiguration)getConfiguration(), child);
        ref.setTarget(def);
        return ref;
    }

    /**
     * Read the minOccurs and maxOccurs attributes into a particle
     */

    protected void processOccurs(AttributeCollection atts, Particle particle) throws SchemaException {
        // An absent attribute leaves the particle's current value in place.
        String value = atts.getValue("", "minOccurs");
        if (value != null) {
            particle.setMinOccurs(processMinOccurs(value));
        }
        value = atts.getValue("", "maxOccurs");
        if (value != null) {
            particle.setMaxOccurs(processMaxOccurs(value));
        }
        // Checked after both are set, so it compares the particle's final values, defaults
        // included; a maxOccurs of -1 (unbounded) skips it. Example: minOccurs 3 with maxOccurs 2
        // is reported, but with maxOccurs unbounded it is not.
        if (particle.getMaxOccurs() != -1 && particle.getMinOccurs() > particle.getMaxOccurs()) {
            error("maxOccurs must not be less than minOccurs");
        }
    }

    /**
     * Check the children of an xs:complexType, or of the xs:restriction or xs:extension in its
     * xs:simpleContent or xs:complexContent, and give the type its model group, attributes and
     * assertions: (annotation?, other*, (group | all | choice | sequence)?, (attribute |
     * attributeGroup)*, anyAttribute?, assert*). The other children are offered to acceptOtherChild.
     * @param type the complex type being defined
     * @param allowModelGroup false for simple content
     */

    protected void validateTypeContent(UserComplexType type, boolean allowModelGroup, SchemaCompiler compiler)
            throws SchemaException {
        // 0: start; 1: after other children; 2: after the model group; 3: after attributes or assertions
        int state = 0;
        // first turns false after any child, so xs:annotation is allowed only as the first child.
        boolean first = true;
        // Passed to addAttributeChild so that an attribute after the wildcard, or a second
        // xs:anyAttribute, is reported.
        boolean wildcardSeen = false;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) break;
            // An annotation never changes the state.
            if (child.getFingerprint() == StandardNames.XS_ANNOTATION) {
                if (!first) {
                    mustBeFirstElement("annotation");
                }
            } else if (allowModelGroup && state < 2 && (child instanceof XSDCompositor || child instanceof XSDGroup)) {
                // A model group is taken only before state 2, so a second one, or one after any
                // attribute or assertion, reaches illegalElement. The particle is stored as
                // getParticle returns it, which may be null after an error.
                type.setParticle(((SchemaElement)child).getParticle());
                state = 2;
            } else if (addAttributeChild(child, type.getAttributeGroup(), wildcardSeen)) {
                // Recorded here because addAttributeChild cannot change the flag it is given.
                wildcardSeen |= (child instanceof XSDAnyAttribute);
                state = 3;
            } else if (child instanceof XSDAssert) {
                // Under XSD 1.0 an xs:assert is reported and not added, but it still moves the
                // state to 3.
                if (compiler.getLanguageVersion() == Configuration.XSD10) {
                    error("xs:assert is allowed only in XML Schema 1.1");
                } else {
                    type.addAssertion(((XSDAssert)child).getAssertion());
                }
                state = 3;
            } else if (state < 2 && acceptOtherChild(child)) {
                // Children left to the subclass are offered only before the model group and the
                // attributes.
                state = 1;
            } else {
                illegalElement(child);
            }
            first = false;
        }
    }

    /**
     * Accept a child of the kind that validateTypeContent leaves to the subclass. The default accepts none.
     * @param child the child element
     * @return true if the child is accepted here
     */

    protected boolean acceptOtherChild(NodeInfo child) throws SchemaException {
        // A subclass that returns true takes the child into state 1; returning false makes
        // validateTypeContent report it.
        return false;
    }

    // Names

    /**
     * Get the name code for a lexical QName used in this element
     * @param lexicalQName the name as written
     * @param kind 0: a reference to a component (an unprefixed name takes the default namespace);
     * 1: the name of a global component declared here (an NCName, in the target namespace)
     * @return the name code allocated in the name pool
     * @throws SchemaException if the name is invalid or its prefix is not declared
     */

    public int getNameCode(String lexicalQName, int kind) throws SchemaException {
        String[] parts;
        try {
            // The QName is trimmed, then split into prefix and local part by the configuration's
            // name checker.
            parts = getConfiguration().getNameChecker().getQNameParts(lexicalQName.trim());
        } catch (QNameException err) {
            throw new SchemaException("Invalid QName " + Err.wrap(lexicalQName) + ": " + err.getMessage());
        }
        String prefix = parts[0];
        String local = parts[1];
        String uri;
        // A declared name takes the target namespace of the enclosing xs:schema, or no namespace
        // when there is none. Example: name="item" in a schema with target namespace T gives URI T
        // and local name item.
        if (kind == 1) {
            if (prefix.length() != 0) {
                throw new SchemaException("The name " + Err.wrap(lexicalQName) + " must be an NCName");
            }
            XSDSchema xsd = getXSDSchema();
            uri = (xsd == null ? "" : xsd.getTargetNamespace());
        } else {
            // Passing true lets the empty prefix resolve to the default namespace; null means the
            // prefix is not in scope. Example: "xs:string", with xs bound to the XML Schema
            // namespace, gives that URI and the local name string.
            uri = getURIForPrefix(prefix, true);
            if (uri == null) {
                throw new SchemaException("Namespace prefix " + Err.wrap(prefix) + " has not been declared");
            }
        }
        // The prefix is kept in the name code, so the same name written with two prefixes gives
        // two name codes.
        return getNamePool().allocate(prefix, uri, local);
    }

    /**
     * Get the fingerprint for a lexical QName used in this element (see getNameCode)
     * @param lexicalQName the name as written
     * @param kind 0 for a reference, 1 for the name of a global component declared here
     * @return the fingerprint of the name
     * @throws SchemaException if the name is invalid or its prefix is not declared
     */

    public int getFingerprint(String lexicalQName, int kind) throws SchemaException {
        // Masking with FP_MASK drops the prefix part, so names that differ only in prefix give the
        // same fingerprint.
        return getNameCode(lexicalQName, kind) & NamePool.FP_MASK;
    }

    /**
     * Make a namespace resolver for the in-scope namespaces of this element
     * @return the namespace context, for use in XPath expressions within the schema
     */

    public NamespaceResolver makeNamespaceContext() {
        // The resolver reads the namespaces in scope on this element.
        return new InscopeNamespaceResolver(this);
    }

    /**
     * Check the children of this element against a state table. Text that is only whitespace,
     * comments and processing instructions are ignored.
     * @param stateTerms for each state, the fingerprints of the permitted children
     * @param stateTargets for each state, the state reached on the corresponding term
     */

    protected void checkContentModel(int[][] stateTerms, int[][] stateTargets) throws SchemaException {
        // Checking starts in state 0 and follows the targets; stateTerms[state] and
        // stateTargets[state] must be parallel arrays of the same length.
        int state = 0;
        AxisIterator iter = iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo child = (NodeInfo)iter.next();
            if (child == null) {
                break;
            }
            int kind = child.getNodeKind();
            // Text that is not whitespace is reported, but it neither stops the scan nor changes
            // the state.
            if (kind == Type.TEXT) {
                if (child.getStringValue().trim().length() != 0) {
                    illegalElement(child);
                }
                continue;
            }
            // Comments and processing instructions are skipped.
            if (kind != Type.ELEMENT) {
                continue;
            }
            int fp = child.getFingerprint();
            // Every target in the table must be a valid index into stateTerms. Example: with
            // stateTerms {{A, B}, {B}, {}} and stateTargets {{1, 2}, {2}, {}}, the children A B
            // end in state 2, while B A move to state 2 on B and then fail on A.
            int[] terms = stateTerms[state];
            int next = -1;
            for (int i = 0; i < terms.length; i++) {
                if (terms[i] == fp) {
                    next = stateTargets[state][i];
                    break;
                }
            }
            // After the first unmatched element the method returns, so the final-state check is
            // skipped as well.
            if (next < 0) {
                illegalElement(child);
                // further children are not checked, to avoid a cascade of messages
                return;
            }
            state = next;
        }
        // Ending in a state that is not final, including having no children at all, is reported as
        // incomplete content.
        if (!isFinalState(state)) {
            error("The content of " + Err.wrap(getDisplayName(), Err.ELEMENT) + " is incomplete");
        }
    }
}
