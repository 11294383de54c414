/*
 * Rebuilds a PreparedSchema from an XML document in which each top-level element describes one
 * schema component and carries an id that other elements cite. load parses the document and runs
 * create over every child, so each id gets an empty component. It then fills each component,
 * resolving references through the components map, so a reference may name a component that
 * appears later. Named and global components are registered with the schema. finish then removes
 * duplicated pattern facets and runs fixup, elaboration and compilation through a fresh
 * SchemaCompiler. The collections filled during loading are never cleared, so one loader instance
 * serves one load.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.transform.Source;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Sender;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.tree.LinkedTreeBuilder;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

/**
 * Reads a serialized schema component model (the format written by SchemaModelSerializer)
 * back into a PreparedSchema. Components are first created for every id, then filled in,
 * so references may point forwards; finally simple types are elaborated and the content
 * models of complex types compiled again.
 */

public class SchemaModelLoader {

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    private SchemaAwareConfiguration config;
    private NamePool pool;
    /**
     * Insertion order makes registration and finish visit components in document order. Only
     * elements with an id are put here, so the map never holds a null key.
     */
    private Map components = new LinkedHashMap();     // id -> component, in document order
    /**
     * Receives every ElementParticle built by particle, including those nested in model groups, so
     * that finish can update them.
     */
    private List elementParticles = new ArrayList();
    /**
     * AllModelGroups recorded by modelGroup; finish elaborates them after the fixups.
     */
    private List allGroups = new ArrayList();
    /**
     * finish reads this map to remove pattern facets that were copied down from a base type.
     */
    private Map patterns = new HashMap();       // simple type -> values of the patterns written with it
    /**
     * Incremented for each anonymous type, so generated names differ within one load.
     */
    private int anonymousCount = 0;

    public SchemaModelLoader(SchemaAwareConfiguration config) {
        this.config = config;
        this.pool = config.getNamePool();
    }

    /**
     * Load the components
     * @throws SchemaException if the document cannot be read or is not a valid component model
     */

    public PreparedSchema load(Source source) throws SchemaException {
        NodeInfo root = parse(source);
        // parse returns null for an empty tree. Either that or a wrong root name or namespace
        // rejects the input before any component is created.
        if (root == null || !SchemaModelSerializer.NAMESPACE.equals(root.getURI()) ||
                !"schema".equals(root.getLocalPart())) {
            throw new SchemaException("The document is not a compiled schema component model");
        }
        List kids = children(root);
        // First pass: every id gets an empty component, so the fill pass can resolve references in
        // either direction.
        for (int i = 0; i < kids.size(); i++) {
            create((NodeInfo)kids.get(i));
        }
        PreparedSchema schema = new PreparedSchema(config);
        List notations = new ArrayList();
        for (int i = 0; i < kids.size(); i++) {
            NodeInfo e = (NodeInfo)kids.get(i);
            Object c = components.get(attribute(e, "id"));
            String kind = e.getLocalPart();
            if (kind.equals("simpleType")) {
                fillSimpleType((UserSimpleType)c, e);
            } else if (kind.equals("complexType")) {
                fillComplexType((UserComplexType)c, e);
            } else if (kind.equals("element")) {
                fillElement((ElementDecl)c, e);
            } else if (kind.equals("attribute")) {
                fillAttribute((AttributeDecl)c, e);
            } else if (kind.equals("attributeGroup")) {
                fillAttributes((AttributeGroupDecl)c, e);
            } else if (kind.equals("modelGroupDefinition")) {
                List g = children(e);
                if (!g.isEmpty()) {
                    ((ModelGroupDefinition)c).setModelGroup(modelGroup((NodeInfo)g.get(0)));
                }
            } else if (kind.equals("key") || kind.equals("unique") || kind.equals("keyref")) {
                fillIdentityConstraint((IdentityConstraint)c, e);
            } else if (kind.equals("wildcard")) {
                fillWildcard((Wildcard)c, e);
            } else if (kind.equals("notation")) {
                // Notations are built in this pass rather than in create, and they never enter
                // components.
                Notation n = new Notation(config, null);
                n.setNameCode(nameCode(e));
                n.setNotationPublicId(attribute(e, "publicId"));
                n.setNotationSystemId(attribute(e, "systemId"));
                notations.add(n);
            } else {
                // create silently ignores unknown kinds, but this pass rejects them.
                throw new SchemaException("Unknown component " + kind + " in compiled schema");
            }
        }
        for (Iterator iter = components.values().iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof UserDefinedType) {
                UserDefinedType t = (UserDefinedType)c;
                // Anonymous types go through addAnonymousType rather than addType, so they never
                // take part in the duplicate-name test.
                if (t.isAnonymousType()) {
                    schema.addAnonymousType(t);
                } else if (schema.getSchemaType(t.getFingerprint()) == null) {
                    // the first of two types of one name is the redefinition; the other is its base
                    schema.addType(t);
                }
            } else if (c instanceof ElementDecl && ((ElementDecl)c).isGlobal()) {
                schema.addElementDecl((ElementDecl)c);
            } else if (c instanceof AttributeDecl && ((AttributeDecl)c).isGlobal()) {
                schema.addAttributeDecl((AttributeDecl)c);
            } else if (c instanceof AttributeGroupDecl && ((AttributeGroupDecl)c).getNameCode() != -1) {
                schema.addAttributeGroup((AttributeGroupDecl)c);
            } else if (c instanceof ModelGroupDefinition) {
                schema.addGroup((ModelGroupDefinition)c);
            } else if (c instanceof IdentityConstraint) {
                schema.addIdentityConstraint((IdentityConstraint)c);
            }
        }
        for (int i = 0; i < notations.size(); i++) {
            schema.addNotation((Notation)notations.get(i));
        }
        // finish runs only once every component has been filled and registered.
        finish(schema);
        return schema;
    }

    /**
     * Rebuild the derived data: substitution groups, extension links, merged facets and automata
     */

    private void finish(PreparedSchema schema) throws SchemaException {
        // A separate compiler supplies error reporting and getSchema for the fixup, elaboration
        // and compile calls. Its error count is checked at the end.
        SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setSchema(schema);
        for (Iterator iter = patterns.keySet().iterator(); iter.hasNext();) {
            // a type is written with the facets it inherits: the base's patterns would count twice
            UserSimpleType t = (UserSimpleType)iter.next();
            // If the base type was written with the pattern [a-z]+ and the derived type with
            // [a-z]+ and x.*, the derived type keeps only x.*. A base that is built in, or not
            // read from this document, has no entry, so nothing is removed.
            List inherited = new ArrayList();
            if (patterns.get(t.getBaseType()) != null) {
                inherited.addAll((List)patterns.get(t.getBaseType()));
            }
            List facets = t.getLocalFacetList();
            // Walking backwards keeps the indices of unvisited facets stable while entries are
            // removed. List.remove(Object) removes one occurrence, so a pattern written twice
            // locally but once in the base survives once.
            for (int i = facets.size() - 1; i >= 0; i--) {
                if (facets.get(i) instanceof PatternFacet && inherited.remove(((Facet)facets.get(i)).getValue())) {
                    facets.remove(i);
                }
            }
        }
        for (int i = 0; i < elementParticles.size(); i++) {
            ((Particle)elementParticles.get(i)).setValidationStatus(3);
        }
        // Substitution groups and type fixups run over all components before any all-group or
        // simple type is elaborated.
        for (Iterator iter = components.values().iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof ElementDecl) {
                ((ElementDecl)c).fixupSubstitutionGroup(compiler);
            } else if (c instanceof UserComplexType) {
                ((UserComplexType)c).setValidationStatus(3);
            }
            if (c instanceof UserDefinedType) {
                // registers the types derived by extension, as on the .xsd path
                ((UserDefinedType)c).fixup(compiler);
            }
        }
        for (int i = 0; i < allGroups.size(); i++) {
            ((AllModelGroup)allGroups.get(i)).elaborate(compiler);
        }
        for (Iterator iter = components.values().iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof UserSimpleType) {
                ((UserSimpleType)c).elaborate(compiler);
            }
        }
        // Complex types are compiled last, after every simple type has been elaborated.
        for (Iterator iter = components.values().iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof UserComplexType) {
                ((UserComplexType)c).compile(compiler);
            }
        }
        // No listener is set on this compiler, so errors go to the configuration's listener; any
        // error at all fails the load.
        if (compiler.getErrorCount() > 0) {
            throw new SchemaException("The compiled schema is inconsistent");
        }
    }

    /**
     * Read the document through the engine's parser (never validated) and return its element
     */

    private NodeInfo parse(Source source) throws SchemaException {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        LinkedTreeBuilder builder = new LinkedTreeBuilder();
        builder.setPipelineConfiguration(pipe);
        AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
        // Validation is switched off, so the model is read as plain XML whatever the
        // configuration's default.
        as.setSchemaValidationMode(Validation.SKIP);
        try {
            new Sender(pipe).send(as, builder, true);
        } catch (XPathException e) {
            throw new SchemaException("Failed to read the compiled schema: " + e.getMessage(), e);
        }
        NodeInfo root = builder.getCurrentRoot();
        // The builder's root is the document node; its first element child is the root element of
        // the model.
        return (root == null ? null : (NodeInfo)root.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT).next());
    }

    private void create(NodeInfo e) throws SchemaException {
        // Elements without an id get no placeholder. Notations and unknown kinds are skipped
        // further down even when they have one.
        if (attribute(e, "id") == null) {
            return;
        }
        String kind = e.getLocalPart();
        Object c;
        if (kind.equals("simpleType")) {
            String variety = attribute(e, "variety");
            // A missing or unrecognised variety yields an atomic type.
            if ("list".equals(variety)) {
                c = new UserListType(config);
            } else if ("union".equals(variety)) {
                c = new UserUnionType(config);
            } else {
                c = new UserAtomicType(config);
            }
            nameType((UserDefinedType)c, e);
        } else if (kind.equals("complexType")) {
            c = new UserComplexType(config, null);
            nameType((UserDefinedType)c, e);
        } else if (kind.equals("element")) {
            ElementDecl d = new ElementDecl(config, null);
            d.setNameCode(nameCode(e));
            c = d;
        } else if (kind.equals("attribute")) {
            AttributeDecl d = new AttributeDecl(config, null);
            d.setNameCode(nameCode(e));
            c = d;
        } else if (kind.equals("attributeGroup")) {
            AttributeGroupDecl g = new AttributeGroupDecl(config, null);
            if (attribute(e, "name") != null) {
                g.setNameCode(nameCode(e));
            }
            c = g;
        } else if (kind.equals("modelGroupDefinition")) {
            ModelGroupDefinition g = new ModelGroupDefinition(config, null);
            g.setNameCode(nameCode(e));
            c = g;
        } else if (kind.equals("keyref")) {
            c = new KeyRef(config, null);
            ((KeyRef)c).setNameCode(nameCode(e));
        } else if (kind.equals("key") || kind.equals("unique")) {
            c = new IdentityConstraint(config, null, kind);
            ((IdentityConstraint)c).setNameCode(nameCode(e));
        } else if (kind.equals("wildcard")) {
            c = new Wildcard();
        } else {
            return;
        }
        components.put(attribute(e, "id"), c);
    }

    private void nameType(UserDefinedType t, NodeInfo e) {
        if (attribute(e, "name") != null) {
            t.setNameCode(nameCode(e));
        } else {
            // Anonymous types get a generated name in a fixed namespace, such as anonymous3_
            // followed by the object's identity hash. The counter alone keeps these names distinct
            // within one load.
            t.setNameCode(pool.allocate("", "http://ns.welromex.com/anonymous-type",
                    "anonymous" + (++anonymousCount) + "_" + System.identityHashCode(t)));
            t.setIsAnonymousType(true);
            // Only anonymous types take a systemId and a line number; -1 is used when no line
            // attribute was written.
            t.setSystemId(attribute(e, "systemId"));
            t.setLineNumber(intAttribute(e, "line", -1));
        }
    }

    private void fillSimpleType(UserSimpleType t, NodeInfo e) throws SchemaException {
        t.setBaseTypeReference(typeReference(attribute(e, "base")));
        String fin = attribute(e, "final");
        if (fin != null) {
            int bits = 0;
            // The words are found by substring search, so final="restriction list" gives
            // DERIVATION_RESTRICTION | DERIVATION_LIST.
            bits |= (fin.indexOf("restriction") >= 0 ? UserDefinedType.DERIVATION_RESTRICTION : 0);
            bits |= (fin.indexOf("list") >= 0 ? UserDefinedType.DERIVATION_LIST : 0);
            bits |= (fin.indexOf("union") >= 0 ? UserDefinedType.DERIVATION_UNION : 0);
            t.setFinalProhibitions(bits);
        }
        if (t instanceof UserListType) {
            ((UserListType)t).setItemTypeReference(typeReference(attribute(e, "itemType")));
        } else if (t instanceof UserUnionType) {
            // memberTypes is a whitespace-separated list of ids or xs: names, each resolved
            // through typeReference.
            StringTokenizer st = new StringTokenizer(attribute(e, "memberTypes"));
            while (st.hasMoreTokens()) {
                ((UserUnionType)t).addMemberTypeReference(typeReference(st.nextToken()));
            }
        }
        List facets = new ArrayList();
        List values = new ArrayList();
        int enumerations = 0;
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            NodeInfo f = (NodeInfo)kids.get(i);
            String name = f.getLocalPart();
            Facet facet;
            // An assert element without a child expression is skipped entirely, including its
            // fixed flag.
            if (name.equals("assert")) {
                List a = children(f);
                if (a.isEmpty()) {
                    continue;
                }
                // Passing true gives simple-type assertions the $value variable.
                facet = new AssertionFacet(assertion((NodeInfo)a.get(0), true));
            } else {
                facet = Facet.makeFacet(name, attribute(f, "value"), config, new InscopeNamespaceResolver(f));
                if (facet instanceof PatternFacet) {
                    ((PatternFacet)facet).setDoNotMerge(true);
                    values.add(facet.getValue());
                }
            }
            facet.setFixed("true".equals(attribute(f, "fixed")));
            // merging walks the facets backwards, so the enumerations go in reverse to keep their order
            facets.add(facet instanceof EnumerationFacet ? facets.size() - enumerations++ : facets.size(), facet);
        }
        t.setFacetList(facets);
        // The list is recorded even when empty, so every simple type is visited by the pattern
        // loop in finish.
        patterns.put(t, values);
    }

    private void fillComplexType(UserComplexType t, NodeInfo e) throws SchemaException {
        t.setBaseTypeReference(typeReference(attribute(e, "base")));
        t.setDerivationMethodName(attribute(e, "derivationMethod"));
        t.setAbstract("true".equals(attribute(e, "abstract")));
        // Unlike simple types, final and block are written as integer bit sets here; an absent
        // attribute means 0.
        t.setFinalProhibitions(intAttribute(e, "final", 0));
        t.setBlock(intAttribute(e, "block", 0));
        String variety = attribute(e, "variety");
        if ("simple".equals(variety)) {
            t.setSimpleContent(true);
            t.setSimpleContentTypeReference(typeReference(attribute(e, "simpleType")));
        } else if ("mixed".equals(variety)) {
            t.setMixedContent(true);
        }
        // Local attribute uses go into a new group owned by this type, which never enters
        // components and is never registered with the schema.
        AttributeGroupDecl atts = new AttributeGroupDecl(config, null);
        fillAttributes(atts, e);
        t.setAttributeGroup(atts);
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            NodeInfo k = (NodeInfo)kids.get(i);
            String name = k.getLocalPart();
            if (name.equals("elementParticle") || name.equals("elementWildcard") || name.equals("modelGroupParticle")) {
                // If several particle children are present, the last one is kept.
                t.setParticle(particle(k));
            } else if (name.equals("assertion")) {
                t.addAssertion(assertion(k, false));
            }
        }
    }

    private void fillAttributes(AttributeGroupDecl group, NodeInfo e) throws SchemaException {
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            NodeInfo k = (NodeInfo)kids.get(i);
            if (k.getLocalPart().equals("attributeUse")) {
                AttributeUse use = new AttributeUse(config, null);
                use.setAttributeDecl((AttributeDecl)ref(k, "ref"));
                use.setRequired("true".equals(attribute(k, "required")));
                use.setProhibited("true".equals(attribute(k, "prohibited")));
                // fixed and default stay null when their attributes are absent.
                use.setFixedValue(attribute(k, "fixed"));
                use.setDefaultValue(attribute(k, "default"));
                use.setNamespaceResolver(new InscopeNamespaceResolver(k));
                group.addAttributeUse(use);
            } else if (k.getLocalPart().equals("attributeWildcard")) {
                // The Wildcard is looked up by id, so every use that cites the same id shares one
                // Wildcard object.
                group.setAttributeWildcard(new AttributeWildcard((Wildcard)ref(k, "ref")));
            }
        }
    }

    private void fillElement(ElementDecl d, NodeInfo e) throws SchemaException {
        d.setTypeReference(typeReference(attribute(e, "type")));
        d.setGlobal("true".equals(attribute(e, "global")));
        if (attribute(e, "substitutionGroup") != null) {
            // substitutionGroup holds the id of the head declaration, not a QName.
            d.setSubstitutionGroupOwner((ElementDecl)ref(e, "substitutionGroup"));
        }
        d.setNillable("true".equals(attribute(e, "nillable")));
        d.setAbstract("true".equals(attribute(e, "abstract")));
        d.setBlock(intAttribute(e, "block", 0));
        d.setFinal(intAttribute(e, "final", 0));
        d.setFixedValue(attribute(e, "fixed"));
        d.setDefaultValue(attribute(e, "default"));
        d.setNamespaceResolver(new InscopeNamespaceResolver(e));
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            NodeInfo k = (NodeInfo)kids.get(i);
            if (k.getLocalPart().equals("identityConstraintRef")) {
                d.addIdentityConstraint((IdentityConstraint)ref(k, "ref"));
            } else if (k.getLocalPart().equals("alternative")) {
                // Each alternative's test is compiled in a new static context built from this
                // element's namespaces. A missing test gives a null expression.
                TypeAlternative alt = new TypeAlternative(config, compile(k, attribute(k, "test"), null),
                        attribute(k, "test"));
                alt.setNamespaceContext(new InscopeNamespaceResolver(k));
                alt.setDefaultElementNamespace(attribute(k, "defaultNamespace"));
                // The base URI comes from xml:base on the alternative element itself.
                alt.setBaseURI(k.getAttributeValue(StandardNames.XML_BASE));
                alt.setTypeReference(typeReference(attribute(k, "type")));
                d.addTypeAlternative(alt);
            }
        }
    }

    private void fillAttribute(AttributeDecl d, NodeInfo e) throws SchemaException {
        d.setTypeReference(typeReference(attribute(e, "type")));
        d.setGlobal("true".equals(attribute(e, "global")));
        d.setFixedValue(attribute(e, "fixed"));
        d.setDefaultValue(attribute(e, "default"));
        d.setNamespaceResolver(new InscopeNamespaceResolver(e));
    }

    private void fillIdentityConstraint(IdentityConstraint ic, NodeInfo e) throws SchemaException {
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            NodeInfo k = (NodeInfo)kids.get(i);
            Selection path;
            try {
                // Every child is compiled as a Selection path. A selector child sets the selector,
                // and every other child is added as a field, in document order.
                path = new Selection(attribute(k, "xpath"), new InscopeNamespaceResolver(k),
                        attribute(k, "xpathDefaultNamespace"), pool);
            } catch (XPathException err) {
                // Only the message of the XPathException is kept.
                throw new SchemaException(err.getMessage());
            }
            if (k.getLocalPart().equals("selector")) {
                ic.setSelector(path);
            } else {
                ic.addField(path);
            }
        }
        if (ic instanceof KeyRef) {
            // refer names the referenced key or unique constraint by id; only its name code is
            // stored on the keyref.
            IdentityConstraint key = (IdentityConstraint)ref(e, "refer");
            ((KeyRef)ic).setReferredKey(key.getNameCode());
        }
    }

    private void fillWildcard(Wildcard w, NodeInfo e) {
        w.setProcessContents(attribute(e, "processContents"));
        // allow takes precedence over not, and "##absent" in either maps to the empty string. With
        // neither attribute, the Wildcard keeps the settings it was constructed with.
        if (attribute(e, "allow") != null) {
            w.setNoNamespacesAllowed();
            StringTokenizer st = new StringTokenizer(attribute(e, "allow"));
            while (st.hasMoreTokens()) {
                String uri = st.nextToken();
                w.addAllowedNamespace(uri.equals("##absent") ? "" : uri);
            }
        } else if (attribute(e, "not") != null) {
            String uri = attribute(e, "not");
            w.setDisallowedNamespace(uri.equals("##absent") ? "" : uri);
        }
    }

    private Particle particle(NodeInfo e) throws SchemaException {
        String name = e.getLocalPart();
        Particle p;
        if (name.equals("elementParticle")) {
            ElementParticle ep = new ElementParticle(config, null);
            ep.setReference((ElementDecl)ref(e, "ref"));
            // Recorded for finish, which updates every element particle once all declarations
            // exist.
            elementParticles.add(ep);
            p = ep;
        } else if (name.equals("elementWildcard")) {
            p = new ElementWildcard((Wildcard)ref(e, "ref"));
            p.setConfiguration(config);
        } else {
            List kids = children(e);
            if (kids.isEmpty()) {
                throw new SchemaException("Missing model group in compiled schema");
            }
            // Only the first child is read as the group.
            p = new ModelGroupParticle(modelGroup((NodeInfo)kids.get(0)), config);
        }
        // minOccurs defaults to 1. maxOccurs="unbounded" gives -1, and an absent maxOccurs gives
        // 1. A non-numeric value throws NumberFormatException rather than SchemaException.
        p.setMinOccurs(intAttribute(e, "minOccurs", 1));
        String max = attribute(e, "maxOccurs");
        p.setMaxOccurs(max == null ? 1 : "unbounded".equals(max) ? -1 : Integer.parseInt(max));
        return p;
    }

    private ModelGroup modelGroup(NodeInfo e) throws SchemaException {
        String name = e.getLocalPart();
        ModelGroup g;
        if (name.equals("sequence")) {
            g = new SequenceModelGroup();
        } else if (name.equals("choice")) {
            g = new ChoiceModelGroup();
        } else if (name.equals("all")) {
            g = new AllModelGroup();
            // Recorded so that finish can elaborate all groups after the fixups have run.
            allGroups.add(g);
        } else {
            throw new SchemaException("Unknown compositor " + name + " in compiled schema");
        }
        g.setConfiguration(config);
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            g.addParticle(particle((NodeInfo)kids.get(i)));
        }
        return g;
    }

    private Assertion assertion(NodeInfo e, boolean simple) throws SchemaException {
        IndependentContext env = new IndependentContext(config);
        String dn = attribute(e, "defaultNamespace");
        // The variable is declared before compilation so that $value resolves in simple-type
        // assertions; complex-type assertions get none.
        XPathVariable var = (simple ? env.declareVariable("", "value") : null);
        XPathExpression xpath = compile(e, attribute(e, "test"), env);
        Assertion a = new Assertion(config, xpath, var, attribute(e, "test"));
        a.setNamespaceContext(new InscopeNamespaceResolver(e));
        a.setDefaultElementNamespace(dn);
        a.setBaseURI(e.getAttributeValue(StandardNames.XML_BASE));
        return a;
    }

    private XPathExpression compile(NodeInfo e, String text, IndependentContext env) throws SchemaException {
        if (text == null) {
            return null;
        }
        if (env == null) {
            env = new IndependentContext(config);
        }
        InscopeNamespaceResolver resolver = new InscopeNamespaceResolver(e);
        // Every prefix in scope on the element is declared, so prefixes in the expression resolve
        // as they did where it was written.
        for (Iterator iter = resolver.iteratePrefixes(); iter.hasNext();) {
            String prefix = (String)iter.next();
            env.declareNamespace(prefix, resolver.getURIForPrefix(prefix, true));
        }
        String dn = attribute(e, "defaultNamespace");
        if (dn != null) {
            env.setDefaultElementNamespace(dn);
        }
        XPathEvaluator xpe = new XPathEvaluator(config);
        try {
            xpe.setStaticContext(env);
            return xpe.createExpression(text);
        } catch (XPathException err) {
            throw new SchemaException("Cannot compile the expression " + text + ": " + err.getMessage());
        } catch (UnsupportedOperationException err) {
            throw new SchemaException("Cannot compile the expression " + text + ": " + err.getMessage());
        }
    }

    private TypeReference typeReference(String link) throws SchemaException {
        if (link == null) {
            return null;
        }
        SchemaType t;
        // A name such as xs:decimal is looked up by fingerprint among the built-in types. Any
        // other value is an id and must name a type component, so an id naming an element
        // declaration is rejected.
        if (link.startsWith("xs:")) {
            int fp = pool.allocate("xs", XS, link.substring(3)) & NamePool.FP_MASK;
            t = BuiltInType.getSchemaType(fp);
            if (t == null) {
                throw new SchemaException("Unknown built-in type " + link);
            }
        } else {
            Object c = components.get(link);
            if (!(c instanceof SchemaType)) {
                throw new SchemaException("Reference " + link + " is not a type");
            }
            t = (SchemaType)c;
        }
        // The resolved type is attached as the target, alongside its fingerprint.
        TypeReference ref = new TypeReference(t.getFingerprint(), config, null);
        ref.setTarget(t);
        return ref;
    }

    private Object ref(NodeInfo e, String att) throws SchemaException {
        // An absent attribute also ends up in the error, because components never holds a null
        // key.
        Object c = components.get(attribute(e, att));
        if (c == null) {
            throw new SchemaException("Unresolved reference " + attribute(e, att) + " in compiled schema");
        }
        return c;
    }

    private int nameCode(NodeInfo e) {
        String uri = attribute(e, "targetNamespace");
        // A missing targetNamespace becomes the empty URI, and names are allocated with no prefix.
        return pool.allocate("", (uri == null ? "" : uri), attribute(e, "name"));
    }

    private static String attribute(NodeInfo e, String name) {
        // A name never allocated in the pool cannot appear on any element, so null is returned
        // without a lookup.
        int fp = e.getNamePool().getFingerprint("", name);
        return (fp == -1 ? null : e.getAttributeValue(fp));
    }

    private static int intAttribute(NodeInfo e, String name, int defaultValue) {
        String value = attribute(e, name);
        // A malformed number throws NumberFormatException.
        return (value != null ? Integer.parseInt(value) : defaultValue);
    }

    private static List children(NodeInfo e) {
        List list = new ArrayList();
        // Collects only element children, in document order, so text and comments are skipped.
        AxisIterator kids = e.iterateAxis(Axis.CHILD, NodeKindTest.ELEMENT);
        for (Object n = kids.next(); n != null; n = kids.next()) {
            list.add(n);
        }
        return list;
    }
}
