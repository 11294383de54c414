/*
 * Validates a small typed document against an inline schema and writes it to a file with the ptree
 * serialization method. It then reads the file back, once directly through PTreeSource.load and
 * once through the configuration's parameterized URI resolver, and checks that each copy gives the
 * same serialized XML and the same type annotations. The helper types() turns annotations into a
 * comparable string, so equality covers typing as well as content. A second test checks two
 * things: without a licence there is no ptree method and no source reading, and a wrong-format
 * file, an empty file and a missing file each give their own message.
 */
package com.welromex.ptree;

import com.welromex.TestLicense;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * A validated document written with the ptree output method and read back through PTreeSource
 * and through the configuration's URI resolver.
 */
public class PTreeTest {

    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so the fixed file names used
     * below never collide between tests.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * JUnit builds a new instance for each test method, so each test starts from its own licensed
     * configuration and a schema added in one test does not carry into another.
     */
    private SchemaAwareConfiguration config = TestLicense.licensed();

    /**
     * The schema annotates n as xs:integer, m as the user type amount (decimal content with an
     * NCName cur attribute) and d as xs:date. That gives built-in, user-defined and attribute
     * annotations to compare after the round trip.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:t' "
            + "targetNamespace='urn:t' elementFormDefault='qualified'>"
            + "<xs:element name='doc'><xs:complexType><xs:sequence>"
            + "<xs:element name='n' type='xs:integer' maxOccurs='9'/><xs:element name='m' type='amount'/>"
            + "</xs:sequence><xs:attribute name='d' type='xs:date'/></xs:complexType></xs:element>"
            + "<xs:complexType name='amount'><xs:simpleContent><xs:extension base='xs:decimal'>"
            + "<xs:attribute name='cur' type='xs:NCName'/></xs:extension></xs:simpleContent></xs:complexType></xs:schema>";

    /**
     * Besides typed elements the document carries a comment, a processing instruction and an
     * otherwise unused namespace o, so the serialized comparison also covers non-element nodes and
     * namespace declarations.
     */
    private static final String DOC = "<t:doc xmlns:t='urn:t' xmlns:o='urn:o' d='2020-01-02'><!--c-->"
            + "<t:n>1</t:n><t:n>2</t:n><t:m cur='EUR'>3.5</t:m><?pi data?></t:doc>";

    /** Names and type annotations of every element and attribute, in document order */
    private static String types(NodeInfo doc) throws XPathException {
        StringBuffer sb = new StringBuffer();
        // Walks the descendants of the document node in document order; the kind check skips the
        // comment and the processing instruction, so only elements and their attributes add text.
        SequenceIterator it = doc.iterateAxis(Axis.DESCENDANT);
        for (NodeInfo n; (n = (NodeInfo)it.next()) != null; ) {
            if (n.getNodeKind() != Type.ELEMENT) {
                continue;
            }
            SequenceIterator atts = n.iterateAxis(Axis.ATTRIBUTE);
            // The loop starts with the element itself and then steps through its attributes, so
            // each element's entry is followed by its own attributes, e.g. the entry for t:m and
            // then the entry for cur.
            for (NodeInfo a = n; a != null; a = (NodeInfo)atts.next()) {
                // Masking to the low 20 bits keeps the fingerprint part of the annotation, which
                // getClarkName turns into {uri}local form.
                sb.append(a.getDisplayName()).append(':')
                        .append(doc.getNamePool().getClarkName(a.getTypeAnnotation() & 0xfffff)).append(' ');
            }
        }
        return sb.toString();
    }

    @Test
    public void writtenTreeReadsBackEqual() throws Exception {
        config.addSchemaSource(new StreamSource(new StringReader(XSD)), null);
        AugmentedSource as = AugmentedSource.makeAugmentedSource(new StreamSource(new StringReader(DOC)));
        // Validation is requested for the build so that the tree carries the schema type
        // annotations that types() reports and the next assertion checks.
        as.setSchemaValidationMode(1);
        DocumentInfo doc = config.buildDocument(as);
        String typed = types(doc);
        // The expected text is the second n element followed by m and its cur attribute. The
        // string from types() also holds the doc element, d and the first n before it, so contains
        // is used rather than equals.
        assertTrue(typed, typed.contains("t:n:{http://www.w3.org/2001/XMLSchema}integer t:m:{urn:t}amount "
                + "cur:{http://www.w3.org/2001/XMLSchema}NCName"));

        File file = new File(tmp.getRoot(), "doc.ptree");
        Properties props = new Properties();
        props.setProperty(OutputKeys.METHOD, "{http://saxon.sf.net/}ptree");
        // Serializing with the ptree method writes the tree itself to the file instead of XML
        // text; the assertions below show that annotations are kept.
        QueryResult.serialize(doc, new StreamResult(file), props);

        // Loaded straight from the file URI. Comparing the serialization and the types() string
        // separately shows that both content and annotations survive.
        DocumentInfo loaded = new PTreeSource(file.toURI().toString()).load(config);
        assertEquals(QueryResult.serialize(doc), QueryResult.serialize(loaded));
        assertEquals(typed, types(loaded));

        // Once this resolver is installed, a relative name ending in .ptree is resolved against
        // the temporary folder's URI and comes back as a PTreeSource, which buildDocument reads
        // like any other source.
        config.setParameterizedURIResolver();
        Source s = config.getURIResolver().resolve("doc.ptree", tmp.getRoot().toURI().toString());
        assertTrue(s instanceof PTreeSource);
        DocumentInfo resolved = config.buildDocument(s);
        assertEquals(QueryResult.serialize(doc), QueryResult.serialize(resolved));
        assertEquals(typed, types(resolved));
        // A name that is not a .ptree file gives null from this resolver rather than a source.
        assertNull(config.getURIResolver().resolve("doc.xml", null));
    }

    @Test
    public void errors() throws Exception {
        // without a licence there is no ptree method and a PTreeSource is not read
        SchemaAwareConfiguration unlicensed = new SchemaAwareConfiguration();
        // Without a licence, resolveSource hands the PTreeSource back unchanged, so nothing is
        // read from the nonexistent file.
        PTreeSource none = new PTreeSource("file:/none.ptree");
        assertSame(none, unlicensed.resolveSource(none, unlicensed));
        try {
            unlicensed.makeEmitter("{http://saxon.sf.net/}ptree", null);
            fail("ptree method without a licence");
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("Unknown serialization method") >= 0);
        }
        // files not in the format, or missing
        File xml = tmp.newFile("doc.ptree");
        // Plain XML text under a .ptree name and an empty file both fail the format check with the
        // same message, while a file that does not exist fails when it is read. The says array is
        // matched to uris by index.
        Files.write(xml.toPath(), DOC.getBytes("UTF-8"));
        File empty = tmp.newFile("empty.ptree");
        String[] uris = {xml.toURI().toString(), empty.toURI().toString(), new File(tmp.getRoot(), "none.ptree").toURI().toString()};
        String[] says = {"is not a persistent tree file", "is not a persistent tree file", "Failed to read"};
        for (int i = 0; i < uris.length; i++) {
            try {
                // The file URIs are absolute, so no base is passed. Either the resolve or the
                // build must throw an XPathException that contains the matching text.
                config.buildDocument(new PTreeURIResolver().resolve(uris[i], null));
                fail(uris[i]);
            } catch (XPathException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf(says[i]) >= 0);
            }
        }
    }
}
