/*
 * Checks the schema-aware configuration against small schemas built from string fragments. It
 * covers loading schemas into a cache that copies share, resolving schema locations, reading
 * schemas embedded in a document, finding extensions and checking derivations, namespace status
 * and sealing, and validating elements, attributes and whole trees. Schemas go in through add(),
 * which wraps a body in xsd(). Lookups go through fp() and type(), which turn a namespace and
 * local name into the fingerprint the configuration keys on. The validation tests either build
 * documents in a given mode through build() or push events through the validator receivers by
 * hand, then read type annotations off the resulting nodes.
 */
package com.welromex.validate;

import com.welromex.TestLicense;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.MutableNodeInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.LinkedTreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ConfigurationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    /**
     * Shared body: global e and attribute at of xs:int, attribute q of xs:QName, pe of type P, T
     * with U extending it, P extending xs:decimal with a defaulted cur attribute, S restricting
     * xs:string to two characters, and r holding up to twenty p elements of type P.
     */
    private static final String TYPES = "<xs:element name='e' type='xs:int'/><xs:attribute name='at' type='xs:int'/>" +
            "<xs:attribute name='q' type='xs:QName'/><xs:element name='pe' type='P'/>" +
            "<xs:complexType name='T'><xs:sequence><xs:element name='x'/></xs:sequence></xs:complexType>" +
            "<xs:complexType name='U'><xs:complexContent><xs:extension base='T'/></xs:complexContent></xs:complexType>" +
            "<xs:complexType name='P'><xs:simpleContent><xs:extension base='xs:decimal'>" +
            "<xs:attribute name='cur' default='EUR'/></xs:extension></xs:simpleContent></xs:complexType>" +
            "<xs:simpleType name='S'><xs:restriction base='xs:string'><xs:maxLength value='2'/></xs:restriction></xs:simpleType>" +
            "<xs:element name='r'><xs:complexType><xs:sequence><xs:element name='p' type='P' maxOccurs='20'/>" +
            "</xs:sequence></xs:complexType></xs:element>";

    /**
     * A null namespace gives a no-namespace schema; otherwise the default namespace equals the
     * target, so unprefixed references such as type='P' or base='T' resolve to the schema's own
     * types.
     */
    private static String xsd(String ns, String body) {
        return "<xs:schema xmlns:xs='" + XS + "'" + (ns == null ? "" :
                " targetNamespace='" + ns + "' xmlns='" + ns + "'") + ">" + body + "</xs:schema>";
    }

    /**
     * The collecting listener is installed before the schema is added, so warnings from that first
     * add are recorded too.
     */
    private static SchemaAwareConfiguration config(String ns, String body) throws SchemaException {
        SchemaAwareConfiguration config = TestLicense.licensed();
        config.setErrorListener(new Listener());
        add(config, ns, body);
        return config;
    }

    private static void add(SchemaAwareConfiguration config, String ns, String body) throws SchemaException {
        // Every schema gets the same system id, and the second argument is left null.
        config.addSchemaSource(new StreamSource(new StringReader(xsd(ns, body)), "file:/s.xsd"), null);
    }

    private static int fp(Configuration config, String ns, String local) {
        // Masking with 0xfffff keeps the fingerprint part of the name code, which is what
        // getSchemaType and the annotations compare against. The xs prefix is chosen by reference
        // comparison, so callers must pass the XS constant itself.
        return config.getNamePool().allocate(ns == XS ? "xs" : "", ns, local) & 0xfffff;
    }

    private static SchemaType type(Configuration config, String ns, String local) {
        return config.getSchemaType(fp(config, ns, local));
    }

    private static DocumentInfo build(Configuration config, String xml, int validation) throws XPathException {
        // Wrapping the source in AugmentedSource is what lets each build set its own validation
        // mode.
        AugmentedSource as = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(xml)));
        as.setSchemaValidationMode(validation);
        return config.buildDocument(as);
    }

    private static NodeInfo first(NodeInfo node, byte axis) {
        // Returns the first node on the axis, or null when the axis is empty.
        return (NodeInfo)node.iterateAxis(axis).next();
    }

    /** Collects the warnings; errors are left to the exceptions */
    private static class Listener implements ErrorListener {
        StringBuffer warnings = new StringBuffer();
        public void warning(TransformerException e) {
            warnings.append(e.getMessage()).append('\n');
        }
        public void error(TransformerException e) {}
        public void fatalError(TransformerException e) {}
    }

    @Test
    public void addSchemaSourceFillsTheSharedCache() throws Exception {
        SchemaAwareConfiguration config = TestLicense.licensed();
        // The copy is taken while no schema has been added yet.
        SchemaAwareConfiguration copy = (SchemaAwareConfiguration)config.copy();
        add(config, "urn:a", TYPES);
        assertEquals(3, config.getNamespaceStatus("urn:a"));
        // Only the added namespace is imported.
        assertEquals("[urn:a]", config.getImportedNamespaces().toString());
        // Element and attribute declarations are looked up separately, so the attribute name at
        // finds nothing as an element.
        assertNotNull(config.getAttributeDeclaration(fp(config, "urn:a", "at")));
        assertNull(config.getElementDeclaration(fp(config, "urn:a", "at")));
        assertEquals("T", type(config, "urn:a", "T").getDisplayName());
        // a copy made before the schema was added shares the cache
        assertNotNull(copy.getElementDeclaration(fp(config, "urn:a", "e")));
        assertTrue(copy.isSchemaAvailable("urn:a"));
    }

    @Test
    public void readSchemaResolvesLocationsAgainstTheBaseAndTheURIResolver() throws Exception {
        new File(tmp.getRoot(), "sub").mkdir();
        // Each entry is a path under the temporary folder and a target namespace, with null
        // meaning none.
        String[][] files = {{"sub/m.xsd", "urn:m"}, {"n1.xsd", null}, {"n2.xsd", "urn:n2"}};
        for (int i = 0; i < files.length; i++) {
            Files.write(new File(tmp.getRoot(), files[i][0]).toPath(), xsd(files[i][1], "<xs:element name='e'/>").getBytes());
        }
        // Locations are resolved against this base, so sub/m.xsd is found in the sub folder even
        // though doc.xml is never created.
        String base = new File(tmp.getRoot(), "doc.xml").toURI().toString();
        SchemaAwareConfiguration config = TestLicense.licensed();
        config.setErrorListener(new Listener());
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // readSchema returns the target namespace of the schema it read.
        assertEquals("urn:m", config.readSchema(pipe, base, "sub/m.xsd", null));
        config.readMultipleSchemas(pipe, base, Arrays.asList(new String[]{"n1.xsd", "n2.xsd"}), null);
        // urn:m, the no-namespace schema and urn:n2 make three imported namespaces.
        assertEquals(3, config.getImportedNamespaces().size());
        assertNotNull(config.getElementDeclaration(fp(config, "", "e")));
        try {
            // Asking for urn:x from a file with no target namespace fails, and the message names
            // the expected namespace after some leading text.
            config.readSchema(pipe, base, "n1.xsd", "urn:x");
            fail("wrong target namespace accepted");
        } catch (SchemaException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("expected urn:x") > 0);
        }
        // a location the URIResolver knows is read from the Source it gives
        final StringBuffer asked = new StringBuffer();
        config = TestLicense.licensed();
        // The resolver records what it is asked and answers every request with an inline schema
        // for urn:v, so v.xsd never has to exist.
        config.setURIResolver(new URIResolver() {
            public Source resolve(String href, String b) {
                asked.append(href).append(' ').append(b);
                return new StreamSource(new StringReader(xsd("urn:v", "<xs:element name='v'/>")));
            }
        });
        assertEquals("urn:v", config.readSchema(config.makePipelineConfiguration(), base, "v.xsd", null));
        // The resolver was called exactly once, with the location as given and the base.
        assertEquals("v.xsd " + base, asked.toString());
        assertNotNull(config.getElementDeclaration(fp(config, "urn:v", "v")));
    }

    @Test
    public void readInlineSchemaReadsEachSchemaElementOfABuiltDocument() throws Exception {
        SchemaAwareConfiguration config = TestLicense.licensed();
        // Two schema elements nested inside elements of one document that are not schemas.
        String wsdl = "<wsdl><types>" + xsd("urn:w1", "<xs:element name='w'/>") +
                xsd("urn:w2", "<xs:element name='w'/>") + "</types></wsdl>";
        // Both schemas are read, and the namespace returned is that of the last one.
        assertEquals("urn:w2", config.readInlineSchema(build(config, wsdl, 3), null, null));
        assertNotNull(config.getElementDeclaration(fp(config, "urn:w1", "w")));
        assertNotNull(config.getElementDeclaration(fp(config, "urn:w2", "w")));
        try {
            // A document with no xs:schema element is refused.
            config.readInlineSchema(build(config, "<a/>", 3), null, null);
            fail("document without a schema accepted");
        } catch (SchemaException e) {
            assertTrue(e.getMessage().indexOf("No xs:schema") >= 0);
        }
    }

    @Test
    public void extensionsAndDerivationChecks() throws Exception {
        SchemaAwareConfiguration config = config("urn:a", TYPES);
        SchemaType t = type(config, "urn:a", "T");
        SchemaType u = type(config, "urn:a", "U");
        SchemaType s = type(config, "urn:a", "S");
        SchemaType decimal = type(config, XS, "decimal");
        Iterator ext = config.getExtensionsOfType(t);
        // T has exactly one extension, U.
        assertTrue(ext.next() == u && !ext.hasNext());
        // Built-in types count as bases too: P is found as an extension of xs:decimal, while
        // nothing extends xs:string.
        assertSame(type(config, "urn:a", "P"), config.getExtensionsOfType(decimal).next());
        assertFalse(config.getExtensionsOfType(type(config, XS, "string")).hasNext());
        // Passes with an empty blocking set, both for an extension and for a restriction.
        config.checkTypeDerivationIsOK(u, t, 0);
        config.checkTypeDerivationIsOK(s, type(config, XS, "string"), 0);
        // Each row holds the derived type, the base, the blocking set passed as an integer, and a
        // fragment of the expected message; T from U and xs:decimal from xs:int fail as
        // non-derivations, the other two because the set blocks the method used.
        Object[][] bad = {{t, u, "0", "not validly derived"}, {u, t, "2", "extension is blocked"},
                {decimal, type(config, XS, "int"), "0", "not validly derived"},
                {s, type(config, XS, "string"), "1", "'restriction' is in the set"}};
        for (int i = 0; i < bad.length; i++) {
            try {
                config.checkTypeDerivationIsOK((SchemaType)bad[i][0], (SchemaType)bad[i][1],
                        Integer.parseInt((String)bad[i][2]));
                fail("derivation " + i + " accepted");
            } catch (SchemaException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf((String)bad[i][3]) >= 0);
            }
        }
    }

    @Test
    public void namespaceStatusRules() throws Exception {
        SchemaAwareConfiguration config = config("urn:a", "<xs:element name='e'/>");
        SchemaAwareConfiguration copy = (SchemaAwareConfiguration)config.copy();
        // a second schema for a cached namespace is ignored with a warning
        add(config, "urn:a", "<xs:element name='f'/>");
        // The first no-namespace schema is accepted, and the second is ignored just like the one
        // for urn:a.
        add(config, null, "<xs:element name='g'/>");
        add(config, null, "<xs:element name='h'/>");
        assertNull(config.getElementDeclaration(fp(config, "urn:a", "f")));
        assertNull(config.getElementDeclaration(fp(config, "", "h")));
        // The listener recorded exactly these two warnings, in this order.
        assertEquals("Schema for namespace urn:a ignored, because already present in cache\n" +
                "No-namespace schema ignored, because already present in cache\n",
                ((Listener)config.getErrorListener()).warnings.toString());
        // a sealed namespace stays sealed; the anonymous-type namespace is never sealed
        String anon = "http://ns.welromex.com/anonymous-type";
        // Sealing before any schema is added keeps a later schema for urn:s out of the cache.
        config.sealNamespace("urn:s");
        config.sealNamespace(anon);
        add(config, "urn:s", "<xs:element name='s'/>");
        assertTrue(config.isSealedNamespace("urn:s"));
        assertNull(config.getElementDeclaration(fp(config, "urn:s", "s")));
        // Sealing the anonymous-type namespace has no effect, and that namespace never counts as
        // available.
        assertFalse(config.isSealedNamespace(anon) || config.isSchemaAvailable(anon));
        // a surrogate marks a namespace known, without lowering a cached one
        config.addSurrogateSchema("urn:x");
        config.addSurrogateSchema("urn:a");
        // The surrogate gives urn:x a status of 2, while urn:a keeps its 3 even after a surrogate
        // is added for it.
        assertEquals(2, config.getNamespaceStatus("urn:x"));
        assertEquals(3, config.getNamespaceStatus("urn:a"));
        // Removing the surrogate makes urn:x unavailable again.
        config.removeSchema("urn:x");
        assertFalse(config.isSchemaAvailable("urn:x"));
        // The copy made at the start sees the later imports and the seal, so it shares this state
        // with config.
        assertEquals(3, copy.getImportedNamespaces().size());
        assertTrue(copy.isSealedNamespace("urn:s"));
    }

    /** Sends one element with text content through getElementValidator to a tree builder */
    private static int validate(SchemaAwareConfiguration config, String name, SchemaType type,
                                int validation, String text) throws XPathException {
        // The full name code, not only its fingerprint, goes into the event stream.
        int nameCode = config.getNamePool().allocate("", "urn:a", name);
        LinkedTreeBuilder builder = new LinkedTreeBuilder();
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        // Builder and receiver get the same pipeline configuration before any event is sent.
        builder.setPipelineConfiguration(pipe);
        TreeReceiver tree = new TreeReceiver(builder);
        tree.setPipelineConfiguration(pipe);
        // The validator sits in front of the tree; with a null type the element is checked against
        // its global declaration, and otherwise against the given type.
        Receiver r = config.getElementValidator(tree, nameCode, 0, type, validation);
        // Events follow the receiver protocol in order: open, document start, element start,
        // content start, text, the ends, then close; an invalid element throws out of one of these
        // calls.
        r.open();
        r.startDocument(0);
        r.startElement(nameCode, -1, 0, 0);
        r.startContent();
        r.characters(text, 0, 0);
        r.endElement();
        r.endDocument();
        r.close();
        // The annotation read back is the one the validator gave the element.
        return first(builder.getCurrentRoot(), Axis.CHILD).getTypeAnnotation();
    }

    @Test
    public void elementValidatorByDeclarationAndByType() throws Exception {
        SchemaAwareConfiguration config = config("urn:a", TYPES);
        SchemaType s = type(config, "urn:a", "S");
        // e gets its type from its declaration, while f has no declaration and is checked directly
        // against S.
        assertEquals(fp(config, XS, "int"), validate(config, "e", null, 1, "5"));
        assertEquals(s.getFingerprint(), validate(config, "f", s, 8, "ab"));
        // Under modes 2, 3 and 4 the undeclared f and the invalid e raise no error, and the
        // annotations returned are compared as fixed numbers.
        assertEquals(572, validate(config, "f", null, 2, "x"));
        assertEquals(630, validate(config, "e", null, 3, "x"));
        assertEquals(630, validate(config, "e", null, 4, "x"));
        // Each row is a name, a type, a mode and the expected code; abc is neither an int nor
        // within S's two-character limit, and f under mode 1 has no declaration.
        Object[][] bad = {{"e", null, "1", "XTTE1510"}, {"f", s, "8", "XTTE1540"}, {"f", null, "1", "XTTE1512"},
                {"f", null, "1", "XQDY0084"}};
        for (int i = 0; i < bad.length; i++) {
            // Only the last row runs with XQuery as the host language, which turns the same
            // undeclared-element failure into XQDY0084 instead of XTTE1512.
            config.setHostLanguage(i == 3 ? Configuration.XQUERY : Configuration.XSLT);
            try {
                validate(config, (String)bad[i][0], (SchemaType)bad[i][1], Integer.parseInt((String)bad[i][2]), "abc");
                fail("invalid element " + i + " accepted");
            } catch (XPathException err) {
                assertEquals(bad[i][3], err.getErrorCodeLocalPart());
            }
        }
    }

    @Test
    public void validateAttributeRules() throws Exception {
        SchemaAwareConfiguration config = config("urn:a", TYPES);
        int at = config.getNamePool().allocate("", "urn:a", "at");
        int none = config.getNamePool().allocate("", "urn:a", "none");
        // The surrounding spaces are accepted because xs:int collapses whitespace.
        assertEquals(fp(config, XS, "int"), config.validateAttribute(at, " 12 ", 1));
        // An undeclared attribute passes under mode 2.
        assertEquals(631, config.validateAttribute(none, "x", 2));
        int[] names = {at, none, config.getNamePool().allocate("", "urn:a", "q")};
        // Under mode 1, zz fails for at as an invalid int, for none as undeclared, and for q,
        // typed xs:QName, with a namespace-sensitive message.
        String[] messages = {"not a valid xs:int", "No global attribute", "namespace-sensitive"};
        for (int i = 0; i < names.length; i++) {
            try {
                config.validateAttribute(names[i], "zz", 1);
                fail("attribute " + i + " accepted");
            } catch (XPathException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf(messages[i]) >= 0);
            }
        }
    }

    @Test
    public void annotationsAreStrippedByTheStripperAndMode4() throws Exception {
        SchemaAwareConfiguration config = config("urn:a", TYPES);
        // Built under mode 1, pe carries the annotation of P.
        DocumentInfo doc = build(config, "<pe xmlns='urn:a' cur='USD'>5</pe>", 1);
        assertEquals(type(config, "urn:a", "P").getFingerprint(), first(doc, Axis.CHILD).getTypeAnnotation());
        // k 0 goes through the annotation stripper and k 1 through a document validator in mode 4;
        // k 2 asks for mode 3, which is expected to return the builder itself, so that case ends
        // the loop before any copying.
        for (int k = 0; k < 3; k++) {
            LinkedTreeBuilder builder = new LinkedTreeBuilder();
            builder.setPipelineConfiguration(config.makePipelineConfiguration());
            Receiver r = (k == 0 ? config.getAnnotationStripper(builder) :
                    config.getDocumentValidator(builder, null, k == 1 ? 4 : 3, 3, null, -1));
            if (k == 2) {
                assertSame(builder, r);
                break;
            }
            r.open();
            // Copying the typed document into the receiver shows whether its annotations survive.
            doc.copy(r, 2, true, 0);
            r.close();
            NodeInfo pe = first(builder.getCurrentRoot(), Axis.CHILD);
            // Both routes leave the same annotations on the element and the attribute, and neither
            // is P's.
            assertEquals(630, pe.getTypeAnnotation());
            assertEquals(631, first(pe, Axis.ATTRIBUTE).getTypeAnnotation());
        }
    }

    @Test
    public void inSituValidationAnnotatesABuiltTree() throws Exception {
        SchemaAwareConfiguration config = config("urn:a", TYPES);
        // The first p has an explicit cur, while the 17 added below have none; 18 elements stay
        // within maxOccurs 20.
        StringBuffer xml = new StringBuffer("<r xmlns='urn:a'><p xmlns='' cur='USD'>0</p>");
        for (int i = 1; i < 18; i++) {
            xml.append("<p xmlns=''>").append(i).append("</p>");
        }
        // The build leaves r with the same annotation that modes 3 and 4 produced above.
        DocumentInfo doc = build(config, xml + "</r>", 3);
        NodeInfo r = first(doc, Axis.CHILD);
        assertEquals(630, r.getTypeAnnotation());
        // Validates the existing tree in place, rewriting the annotations on its nodes.
        new InSituValidator((MutableNodeInfo)doc, 1).validate();
        // After validation r carries an annotation of at least 1024, unlike the value it had
        // before.
        assertTrue(r.getTypeAnnotation() >= 1024);
        NodeInfo p = first(r, Axis.CHILD);
        for (int i = 0; i < 18; i++, p = first(p, Axis.FOLLOWING_SIBLING)) {
            assertEquals(type(config, "urn:a", "P").getFingerprint(), p.getTypeAnnotation());
            // the existing attribute is annotated, the default one is added
            NodeInfo cur = first(p, Axis.ATTRIBUTE);
            // The first p keeps USD and the others receive the default EUR, all with the same
            // annotation.
            assertEquals((i == 0 ? "USD" : "EUR") + " 573", cur.getStringValue() + " " + cur.getTypeAnnotation());
        }
        // Validating again from the already typed element also succeeds.
        new InSituValidator((MutableNodeInfo)r, 1).validate();
        // an invalid tree, validated from the document or from its element, fails
        doc = build(config, "<r xmlns='urn:a'><p xmlns=''>x</p></r>", 3);
        MutableNodeInfo[] roots = {(MutableNodeInfo)doc, (MutableNodeInfo)first(doc, Axis.CHILD)};
        for (int i = 0; i < 2; i++) {
            try {
                new InSituValidator(roots[i], 1).validate();
                fail("invalid tree " + i + " accepted");
            } catch (XPathException e) {
                // Whether validation starts from the document or from its element, the message
                // mentions validation errors.
                assertTrue(e.getMessage().indexOf("validation errors") >= 0);
            }
        }
    }
}
