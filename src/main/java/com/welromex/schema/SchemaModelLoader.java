package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Source;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.sxpath.XPathEvaluator;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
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
    private Map components = new HashMap();     // id -> component
    private List elementParticles = new ArrayList();
    private List allGroups = new ArrayList();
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
        Element root = parse(source).getDocumentElement();
        if (!SchemaModelSerializer.NAMESPACE.equals(root.getNamespaceURI()) ||
                !"schema".equals(root.getLocalName())) {
            throw new SchemaException("The document is not a compiled schema component model");
        }
        List kids = children(root);
        for (int i = 0; i < kids.size(); i++) {
            create((Element)kids.get(i));
        }
        PreparedSchema schema = new PreparedSchema(config);
        List notations = new ArrayList();
        for (int i = 0; i < kids.size(); i++) {
            Element e = (Element)kids.get(i);
            Object c = (e.hasAttribute("id") ? components.get(e.getAttribute("id")) : null);
            String kind = e.getLocalName();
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
                    ((ModelGroupDefinition)c).setModelGroup(modelGroup((Element)g.get(0)));
                }
            } else if (kind.equals("key") || kind.equals("unique") || kind.equals("keyref")) {
                fillIdentityConstraint((IdentityConstraint)c, e);
            } else if (kind.equals("wildcard")) {
                fillWildcard((Wildcard)c, e);
            } else if (kind.equals("notation")) {
                Notation n = new Notation(config, null);
                n.setNameCode(nameCode(e));
                n.setNotationPublicId(attribute(e, "publicId"));
                n.setNotationSystemId(attribute(e, "systemId"));
                notations.add(n);
            } else {
                throw new SchemaException("Unknown component " + kind + " in compiled schema");
            }
        }
        for (Iterator iter = components.values().iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof UserDefinedType) {
                UserDefinedType t = (UserDefinedType)c;
                if (t.isAnonymousType()) {
                    schema.addAnonymousType(t);
                } else {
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
        finish(schema);
        return schema;
    }

    /**
     * Rebuild the derived data: substitution groups, merged facets and automata
     */

    private void finish(PreparedSchema schema) throws SchemaException {
        SchemaCompiler compiler = new SchemaCompiler(config);
        compiler.setSchema(schema);
        for (int i = 0; i < elementParticles.size(); i++) {
            ((Particle)elementParticles.get(i)).setValidationStatus(3);
        }
        for (Iterator iter = components.values().iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof ElementDecl) {
                ((ElementDecl)c).fixupSubstitutionGroup(compiler);
            } else if (c instanceof UserComplexType) {
                ((UserComplexType)c).setValidationStatus(3);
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
        for (Iterator iter = components.values().iterator(); iter.hasNext();) {
            Object c = iter.next();
            if (c instanceof UserComplexType) {
                ((UserComplexType)c).compile(compiler);
            }
        }
        if (compiler.getErrorCount() > 0) {
            throw new SchemaException("The compiled schema is inconsistent");
        }
    }

    private Document parse(Source source) throws SchemaException {
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            DocumentBuilder builder = factory.newDocumentBuilder();
            if (source instanceof DOMSource) {
                Node node = ((DOMSource)source).getNode();
                return (node instanceof Document ? (Document)node : node.getOwnerDocument());
            }
            InputSource in;
            if (source instanceof StreamSource) {
                StreamSource ss = (StreamSource)source;
                in = new InputSource(ss.getSystemId());
                in.setByteStream(ss.getInputStream());
                in.setCharacterStream(ss.getReader());
            } else if (source instanceof SAXSource) {
                in = ((SAXSource)source).getInputSource();
            } else {
                in = new InputSource(source.getSystemId());
            }
            return builder.parse(in);
        } catch (Exception e) {
            throw new SchemaException("Failed to read the compiled schema: " + e.getMessage(), e);
        }
    }

    private void create(Element e) throws SchemaException {
        if (!e.hasAttribute("id")) {
            return;
        }
        String kind = e.getLocalName();
        Object c;
        if (kind.equals("simpleType")) {
            String variety = attribute(e, "variety");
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
            if (e.hasAttribute("name")) {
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
        components.put(e.getAttribute("id"), c);
    }

    private void nameType(UserDefinedType t, Element e) {
        if (e.hasAttribute("name")) {
            t.setNameCode(nameCode(e));
        } else {
            t.setNameCode(pool.allocate("", "http://ns.welromex.com/anonymous-type",
                    "anonymous" + (++anonymousCount) + "_" + System.identityHashCode(t)));
            t.setIsAnonymousType(true);
        }
    }

    private void fillSimpleType(UserSimpleType t, Element e) throws SchemaException {
        t.setBaseTypeReference(typeReference(attribute(e, "base")));
        String fin = attribute(e, "final");
        if (fin != null) {
            int bits = 0;
            bits |= (fin.indexOf("restriction") >= 0 ? 1 : 0);
            bits |= (fin.indexOf("list") >= 0 ? 8 : 0);
            bits |= (fin.indexOf("union") >= 0 ? 4 : 0);
            t.setFinalProhibitions(bits);
        }
        if (t instanceof UserListType) {
            ((UserListType)t).setItemTypeReference(typeReference(attribute(e, "itemType")));
        } else if (t instanceof UserUnionType) {
            StringTokenizer st = new StringTokenizer(attribute(e, "memberTypes"));
            while (st.hasMoreTokens()) {
                ((UserUnionType)t).addMemberTypeReference(typeReference(st.nextToken()));
            }
        }
        List facets = new ArrayList();
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            Element f = (Element)kids.get(i);
            String name = f.getLocalName();
            Facet facet;
            if (name.equals("assert")) {
                List a = children(f);
                if (a.isEmpty()) {
                    continue;
                }
                facet = new AssertionFacet(assertion((Element)a.get(0), true));
            } else {
                facet = Facet.makeFacet(name, attribute(f, "value"), config, new DomNamespaceResolver(f));
                if (facet instanceof PatternFacet) {
                    ((PatternFacet)facet).setDoNotMerge(true);
                }
            }
            facet.setFixed("true".equals(attribute(f, "fixed")));
            facets.add(facet);
        }
        t.setFacetList(facets);
    }

    private void fillComplexType(UserComplexType t, Element e) throws SchemaException {
        t.setBaseTypeReference(typeReference(attribute(e, "base")));
        t.setDerivationMethodName(attribute(e, "derivationMethod"));
        t.setAbstract("true".equals(attribute(e, "abstract")));
        t.setFinalProhibitions(intAttribute(e, "final", 0));
        t.setBlock(intAttribute(e, "block", 0));
        String variety = attribute(e, "variety");
        if ("simple".equals(variety)) {
            t.setSimpleContent(true);
            t.setSimpleContentTypeReference(typeReference(attribute(e, "simpleType")));
        } else if ("mixed".equals(variety)) {
            t.setMixedContent(true);
        }
        AttributeGroupDecl atts = new AttributeGroupDecl(config, null);
        fillAttributes(atts, e);
        t.setAttributeGroup(atts);
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            Element k = (Element)kids.get(i);
            String name = k.getLocalName();
            if (name.equals("elementParticle") || name.equals("elementWildcard") || name.equals("modelGroupParticle")) {
                t.setParticle(particle(k));
            } else if (name.equals("assertion")) {
                t.addAssertion(assertion(k, false));
            }
        }
    }

    private void fillAttributes(AttributeGroupDecl group, Element e) throws SchemaException {
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            Element k = (Element)kids.get(i);
            if (k.getLocalName().equals("attributeUse")) {
                AttributeUse use = new AttributeUse(config, null);
                use.setAttributeDecl((AttributeDecl)ref(k, "ref"));
                use.setRequired("true".equals(attribute(k, "required")));
                use.setProhibited("true".equals(attribute(k, "prohibited")));
                use.setFixedValue(attribute(k, "fixed"));
                use.setDefaultValue(attribute(k, "default"));
                use.setNamespaceResolver(new DomNamespaceResolver(k));
                group.addAttributeUse(use);
            } else if (k.getLocalName().equals("attributeWildcard")) {
                group.setAttributeWildcard(new AttributeWildcard((Wildcard)ref(k, "ref")));
            }
        }
    }

    private void fillElement(ElementDecl d, Element e) throws SchemaException {
        d.setTypeReference(typeReference(attribute(e, "type")));
        d.setGlobal("true".equals(attribute(e, "global")));
        if (e.hasAttribute("substitutionGroup")) {
            d.setSubstitutionGroupOwner((ElementDecl)ref(e, "substitutionGroup"));
        }
        d.setNillable("true".equals(attribute(e, "nillable")));
        d.setAbstract("true".equals(attribute(e, "abstract")));
        d.setBlock(intAttribute(e, "block", 0));
        d.setFinal(intAttribute(e, "final", 0));
        d.setFixedValue(attribute(e, "fixed"));
        d.setDefaultValue(attribute(e, "default"));
        d.setNamespaceResolver(new DomNamespaceResolver(e));
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            Element k = (Element)kids.get(i);
            if (k.getLocalName().equals("identityConstraintRef")) {
                d.addIdentityConstraint((IdentityConstraint)ref(k, "ref"));
            } else if (k.getLocalName().equals("alternative")) {
                TypeAlternative alt = new TypeAlternative(config, compile(k, attribute(k, "test"), null),
                        attribute(k, "test"));
                alt.setNamespaceContext(new DomNamespaceResolver(k));
                alt.setDefaultElementNamespace(attribute(k, "defaultNamespace"));
                alt.setBaseURI(k.getAttributeNS("http://www.w3.org/XML/1998/namespace", "base"));
                alt.setTypeReference(typeReference(attribute(k, "type")));
                d.addTypeAlternative(alt);
            }
        }
    }

    private void fillAttribute(AttributeDecl d, Element e) throws SchemaException {
        d.setTypeReference(typeReference(attribute(e, "type")));
        d.setGlobal("true".equals(attribute(e, "global")));
        d.setFixedValue(attribute(e, "fixed"));
        d.setDefaultValue(attribute(e, "default"));
        d.setNamespaceResolver(new DomNamespaceResolver(e));
    }

    private void fillIdentityConstraint(IdentityConstraint ic, Element e) throws SchemaException {
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            Element k = (Element)kids.get(i);
            Selection path;
            try {
                path = new Selection(attribute(k, "xpath"), new DomNamespaceResolver(k),
                        attribute(k, "xpathDefaultNamespace"), pool);
            } catch (XPathException err) {
                throw new SchemaException(err.getMessage());
            }
            if (k.getLocalName().equals("selector")) {
                ic.setSelector(path);
            } else {
                ic.addField(path);
            }
        }
        if (ic instanceof KeyRef) {
            IdentityConstraint key = (IdentityConstraint)ref(e, "refer");
            ((KeyRef)ic).setReferredKey(key.getNameCode());
        }
    }

    private void fillWildcard(Wildcard w, Element e) {
        w.setProcessContents(attribute(e, "processContents"));
        if (e.hasAttribute("allow")) {
            w.setNoNamespacesAllowed();
            StringTokenizer st = new StringTokenizer(e.getAttribute("allow"));
            while (st.hasMoreTokens()) {
                String uri = st.nextToken();
                w.addAllowedNamespace(uri.equals("##absent") ? "" : uri);
            }
        } else if (e.hasAttribute("not")) {
            String uri = e.getAttribute("not");
            w.setDisallowedNamespace(uri.equals("##absent") ? "" : uri);
        }
    }

    private Particle particle(Element e) throws SchemaException {
        String name = e.getLocalName();
        Particle p;
        if (name.equals("elementParticle")) {
            ElementParticle ep = new ElementParticle(config, null);
            ep.setReference((ElementDecl)ref(e, "ref"));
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
            p = new ModelGroupParticle(modelGroup((Element)kids.get(0)), config);
        }
        p.setMinOccurs(intAttribute(e, "minOccurs", 1));
        String max = attribute(e, "maxOccurs");
        p.setMaxOccurs(max == null ? 1 : "unbounded".equals(max) ? -1 : Integer.parseInt(max));
        return p;
    }

    private ModelGroup modelGroup(Element e) throws SchemaException {
        String name = e.getLocalName();
        ModelGroup g;
        if (name.equals("sequence")) {
            g = new SequenceModelGroup();
        } else if (name.equals("choice")) {
            g = new ChoiceModelGroup();
        } else if (name.equals("all")) {
            g = new AllModelGroup();
            allGroups.add(g);
        } else {
            throw new SchemaException("Unknown compositor " + name + " in compiled schema");
        }
        g.setConfiguration(config);
        List kids = children(e);
        for (int i = 0; i < kids.size(); i++) {
            g.addParticle(particle((Element)kids.get(i)));
        }
        return g;
    }

    private Assertion assertion(Element e, boolean simple) throws SchemaException {
        IndependentContext env = new IndependentContext(config);
        String dn = attribute(e, "defaultNamespace");
        XPathVariable var = (simple ? env.declareVariable("", "value") : null);
        XPathExpression xpath = compile(e, attribute(e, "test"), env);
        Assertion a = new Assertion(config, xpath, var, attribute(e, "test"));
        a.setNamespaceContext(new DomNamespaceResolver(e));
        a.setDefaultElementNamespace(dn);
        a.setBaseURI(e.getAttributeNS("http://www.w3.org/XML/1998/namespace", "base"));
        return a;
    }

    private XPathExpression compile(Element e, String text, IndependentContext env) throws SchemaException {
        if (text == null) {
            return null;
        }
        if (env == null) {
            env = new IndependentContext(config);
        }
        DomNamespaceResolver resolver = new DomNamespaceResolver(e);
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
        if (link.startsWith("xs:")) {
            int fp = pool.allocate("xs", XS, link.substring(3)) & 0xfffff;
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
        TypeReference ref = new TypeReference(t.getFingerprint(), config, null);
        ref.setTarget(t);
        return ref;
    }

    private Object ref(Element e, String att) throws SchemaException {
        Object c = components.get(e.getAttribute(att));
        if (c == null) {
            throw new SchemaException("Unresolved reference " + e.getAttribute(att) + " in compiled schema");
        }
        return c;
    }

    private int nameCode(Element e) {
        String uri = attribute(e, "targetNamespace");
        return pool.allocate("", (uri == null ? "" : uri), e.getAttribute("name"));
    }

    private static String attribute(Element e, String name) {
        return (e.hasAttribute(name) ? e.getAttribute(name) : null);
    }

    private static int intAttribute(Element e, String name, int defaultValue) {
        return (e.hasAttribute(name) ? Integer.parseInt(e.getAttribute(name)) : defaultValue);
    }

    private static List children(Element e) {
        List list = new ArrayList();
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() == Node.ELEMENT_NODE) {
                list.add(n);
            }
        }
        return list;
    }

    /**
     * The in-scope namespaces of a DOM element
     */

    private static class DomNamespaceResolver implements NamespaceResolver {

        private Map bindings = new HashMap();

        DomNamespaceResolver(Element e) {
            for (Node n = e; n instanceof Element; n = n.getParentNode()) {
                NamedNodeMap atts = n.getAttributes();
                for (int i = 0; i < atts.getLength(); i++) {
                    Attr a = (Attr)atts.item(i);
                    String prefix = null;
                    if (a.getName().equals("xmlns")) {
                        prefix = "";
                    } else if (a.getName().startsWith("xmlns:")) {
                        prefix = a.getName().substring(6);
                    }
                    if (prefix != null && !bindings.containsKey(prefix)) {
                        bindings.put(prefix, a.getValue());
                    }
                }
            }
            bindings.put("xml", "http://www.w3.org/XML/1998/namespace");
        }

        public String getURIForPrefix(String prefix, boolean useDefault) {
            if (prefix.length() == 0 && !useDefault) {
                return "";
            }
            String uri = (String)bindings.get(prefix);
            return (uri == null && prefix.length() == 0 ? "" : uri);
        }

        public Iterator iteratePrefixes() {
            return bindings.keySet().iterator();
        }
    }
}
