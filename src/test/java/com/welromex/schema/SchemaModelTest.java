/*
 * Compiles a schema that uses most XSD constructs, exports its components to a schema component
 * model file and imports that file into fresh configurations. It checks that a re-export is
 * textually identical, that extension links are rebuilt, that a sealed namespace refuses the
 * import, and that each sample document gets exactly the same validation messages from the
 * original and the imported schema. Further tests feed the loader malformed models and expect
 * specific messages, and they run the Validate command line in a separate JVM to check that schema
 * and model inputs cannot be combined.
 */
package com.welromex.schema;

import com.welromex.TestLicense;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class SchemaModelTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The schema covers redefine, enumerations, range and digit facets, a length-restricted list,
     * a union with an anonymous member, attribute and model groups, an abstract substitution head,
     * and extension and restriction of complex and simple-content types. It also has an all group,
     * a nillable element, wildcards and key, keyref and unique constraints, so the exported model
     * has to carry every kind of component.
     */
    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' xmlns='urn:m'" +
            " xmlns:m='urn:m' targetNamespace='urn:m' elementFormDefault='qualified'>\n" +
            "<xs:redefine schemaLocation='r.xsd'><xs:simpleType name='code'><xs:restriction base='code'>" +
            "<xs:maxLength value='4'/></xs:restriction></xs:simpleType></xs:redefine>\n" +
            "<xs:simpleType name='color'><xs:restriction base='xs:token'><xs:enumeration value='red'/>" +
            "<xs:enumeration value='green'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='pct'><xs:restriction base='xs:decimal'><xs:minInclusive value='0'/>" +
            "<xs:maxExclusive value='100'/><xs:fractionDigits value='1'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='pcts'><xs:restriction><xs:simpleType><xs:list itemType='pct'/></xs:simpleType>" +
            "<xs:maxLength value='2'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='pctOrNone'><xs:union memberTypes='pct'><xs:simpleType><xs:restriction" +
            " base='xs:string'><xs:enumeration value='none'/></xs:restriction></xs:simpleType></xs:union></xs:simpleType>\n" +
            "<xs:attributeGroup name='common'><xs:attribute name='id' type='xs:ID'/>" +
            "<xs:attribute name='lang' type='xs:language' default='en'/></xs:attributeGroup>\n" +
            "<xs:group name='pair'><xs:sequence><xs:element name='x' type='xs:int'/>" +
            "<xs:element name='y' type='xs:int' minOccurs='0'/></xs:sequence></xs:group>\n" +
            "<xs:element name='shape' type='shapeT' abstract='true'/>" +
            "<xs:element name='circle' substitutionGroup='shape' type='shapeT'/>\n" +
            "<xs:element name='square' substitutionGroup='shape'><xs:complexType><xs:complexContent>" +
            "<xs:extension base='shapeT'><xs:attribute name='side' type='pct' use='required'/></xs:extension>" +
            "</xs:complexContent></xs:complexType></xs:element>\n" +
            "<xs:complexType name='shapeT'><xs:attribute name='color' type='color'/>" +
            "<xs:attribute name='q' type='xs:QName' fixed='m:k'/></xs:complexType>\n" +
            "<xs:complexType name='itemT'><xs:sequence><xs:element name='name' type='code'/>" +
            "<xs:choice minOccurs='0' maxOccurs='3'><xs:group ref='pair'/><xs:element ref='shape'/></xs:choice>" +
            "<xs:element name='vals' type='pcts' minOccurs='0'/><xs:element name='u' type='pctOrNone' minOccurs='0'/>" +
            "<xs:any namespace='##other' processContents='lax' minOccurs='0'/></xs:sequence>" +
            "<xs:attributeGroup ref='common'/><xs:attribute name='kind' type='code' use='required'/>" +
            "<xs:anyAttribute namespace='##other' processContents='skip'/></xs:complexType>\n" +
            "<xs:complexType name='shortT'><xs:complexContent><xs:restriction base='itemT'><xs:sequence>" +
            "<xs:element name='name' type='code'/></xs:sequence><xs:attribute name='kind' type='code' use='required' fixed='K'/>" +
            "</xs:restriction></xs:complexContent></xs:complexType>\n" +
            "<xs:complexType name='priceT'><xs:simpleContent><xs:extension base='pct'>" +
            "<xs:attribute name='cur' type='xs:string' fixed='EUR'/></xs:extension></xs:simpleContent></xs:complexType>\n" +
            "<xs:complexType name='lowT'><xs:simpleContent><xs:restriction base='priceT'>" +
            "<xs:maxInclusive value='10'/></xs:restriction></xs:simpleContent></xs:complexType>\n" +
            "<xs:complexType name='mixedT' mixed='true'><xs:all><xs:element name='b' minOccurs='0'/>" +
            "<xs:element name='i'/></xs:all></xs:complexType>\n" +
            "<xs:element name='root'><xs:complexType><xs:sequence>" +
            "<xs:element name='item' type='itemT' maxOccurs='unbounded'/><xs:element name='price' type='lowT' minOccurs='0'/>" +
            "<xs:element name='text' type='mixedT' minOccurs='0'/><xs:element name='ref' minOccurs='0'" +
            " maxOccurs='unbounded' nillable='true'><xs:complexType><xs:attribute name='to' type='code'/>" +
            "</xs:complexType></xs:element></xs:sequence></xs:complexType>\n" +
            "<xs:key name='itemKey'><xs:selector xpath='m:item'/><xs:field xpath='@kind'/></xs:key>" +
            "<xs:keyref name='itemRef' refer='itemKey'><xs:selector xpath='m:ref'/><xs:field xpath='@to'/></xs:keyref>" +
            "<xs:unique name='uname'><xs:selector xpath='m:item'/><xs:field xpath='m:name'/></xs:unique></xs:element>\n" +
            "</xs:schema>";

    /**
     * DOCS[0] satisfies every rule: the key values AB and K differ, the names X and Y differ, ref
     * to='AB' matches a key and the second ref is nil. Each later entry breaks one rule: 1 a
     * lowercase name against the code pattern, 2 the abstract shape, 3 square without its required
     * side, 4 a color outside the enumeration, 5 q not equal to its fixed value, 6 three list
     * items over maxLength 2, 7 u matching neither pct nor none, 8 a fourth choice iteration over
     * maxOccurs 3.
     */
    private static final String[] DOCS = {
        "<item kind='AB' id='i1' xmlns:o='urn:o' o:a='1'><name>X</name><x>1</x><y>2</y><circle color='red'/>" +
            "<square side='5'/><vals>1.5 2</vals><u>none</u><o:any/></item><item kind='K' xsi:type='shortT'>" +
            "<name xsi:type='code'>Y</name></item><price cur='EUR'>9.5</price><text>a <i/> <b/></text><ref to='AB'/><ref xsi:nil='true'/>",
        "<item kind='AB'><name>abc</name></item>",
        "<item kind='AB'><name>A</name><shape/></item>",
        "<item kind='AB'><name>A</name><square/></item>",
        "<item kind='AB'><name>A</name><circle color='blue'/></item>",
        "<item kind='AB'><name>A</name><circle xmlns:m='urn:m' q='m:j'/></item>",
        "<item kind='AB'><name>A</name><vals>1 2 3</vals></item>",
        "<item kind='AB'><name>A</name><u>nope</u></item>",
        "<item kind='AB'><name>A</name><x>1</x><x>2</x><x>3</x><x>4</x></item>",
        "<item kind='AB' bad='1'><name>A</name></item>",
        "<item><name>A</name></item>",
        "<item kind='AB' xsi:type='shortT'><name>A</name></item>",
        "<item kind='AB'><name>A</name></item><item kind='AB'><name>B</name></item>",
        "<item kind='AB'><name>A</name></item><item kind='CD'><name>A</name></item>",
        "<item kind='AB'><name>A</name></item><ref to='ZZ'/>",
        "<item kind='AB'><name>A</name></item><price>11</price>",
        "<item kind='AB'><name>A</name></item><price>1.25</price>",
        "<item kind='AB'><name>A</name></item><text><b/></text>",
    };

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        // FileWriter uses the platform default charset; every text written here is ASCII, so the
        // encoding does not change the content.
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** Write the configuration's components to a file, as Validate -scmout does */
    private File export(SchemaAwareConfiguration config, String name) throws Exception {
        // The receiver writes indented XML, so the exported model is plain text that can be
        // compared byte for byte and searched for component names.
        File scm = new File(tmp.getRoot(), name);
        Properties props = new Properties();
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");
        config.exportComponents(config.getSerializerFactory().getReceiver(
                new StreamResult(scm), config.makePipelineConfiguration(), props));
        return scm;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Validate a document, giving "valid" or the messages reported and "invalid" */
    private static String validate(SchemaAwareConfiguration config, String body) {
        // The configuration's error listener is replaced on every call. Errors and fatal errors
        // are appended in order and warnings are dropped, so the result is the messages followed
        // by the verdict, e.g. "msg1\nmsg2\ninvalid".
        final StringBuffer sb = new StringBuffer();
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {}
            public void error(TransformerException e) { sb.append(e.getMessage()).append('\n'); }
            public void fatalError(TransformerException e) { sb.append(e.getMessage()).append('\n'); }
        });
        config.setSchemaValidationMode(1);
        // Each body is wrapped in a root element that has urn:m as its default namespace and binds
        // the xsi prefix, so bodies can use unprefixed names together with xsi:type or xsi:nil.
        String doc = "<root xmlns='urn:m' xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'>" + body + "</root>";
        try {
            // The document is parsed and validated into a Sink, which discards the events; only
            // the reported messages and whether validation threw matter. The fixed system id gives
            // both configurations the same source location.
            new Sender(config.makePipelineConfiguration()).send(
                    new StreamSource(new StringReader(doc), "file:/doc.xml"), new Sink(), true);
            return sb + "valid";
        } catch (XPathException e) {
            return sb + "invalid";
        }
    }

    @Test
    public void modelWrittenAndReadBackValidatesAsTheSchema() throws Exception {
        // The redefined file must exist before m.xsd is compiled. Its urn:m code type is only the
        // pattern [A-Z]+, and the redefine adds maxLength 4, so "abc" fails the pattern and five
        // capitals would fail the length.
        write("r.xsd", "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema' targetNamespace='urn:m'>" +
                "<xs:simpleType name='code'><xs:restriction base='xs:string'><xs:pattern value='[A-Z]+'/>" +
                "</xs:restriction></xs:simpleType></xs:schema>");
        SchemaAwareConfiguration config = TestLicense.licensed();
        // The schema is compiled from a file rather than a reader so that the relative
        // schemaLocation r.xsd resolves against the temporary folder.
        config.addSchemaSource(new StreamSource(write("m.xsd", XSD)), null);
        File scm = export(config, "model.scm");
        // A second licensed configuration starts with no schema, so everything it knows comes from
        // the model file.
        SchemaAwareConfiguration loaded = TestLicense.licensed();
        loaded.importComponents(new StreamSource(scm));
        // Re-exporting the imported components and comparing the text shows that the import keeps
        // everything the export wrote.
        assertEquals(read(scm), read(export(loaded, "again.scm")));
        assertEquals(3, loaded.getNamespaceStatus("urn:m"));
        // the types derived by extension, from a user type and from xs:decimal, are linked again
        NamePool pool = loaded.getNamePool();
        // The anonymous complex type of square extends shapeT, so it must be registered again as
        // an extension of shapeT; assertSame requires the very same object, not an equal copy.
        assertSame(((ElementDecl)loaded.getElementDeclaration(pool.getFingerprint("urn:m", "square"))).getType(),
                loaded.getExtensionsOfType(loaded.getSchemaType(pool.getFingerprint("urn:m", "shapeT"))).next());
        // priceT extends pct with simple content, and after import it must be the first type
        // returned among the extensions of xs:decimal.
        assertSame(loaded.getSchemaType(pool.getFingerprint("urn:m", "priceT")),
                loaded.getExtensionsOfType(BuiltInType.getSchemaType(StandardNames.XS_DECIMAL)).next());
        // a model for a sealed namespace is ignored, and the namespace stays sealed
        SchemaAwareConfiguration sealed = TestLicense.licensed();
        // Sealing urn:m first makes importComponents skip the model for that namespace without
        // throwing; the namespace stays sealed and square is never declared.
        sealed.sealNamespace("urn:m");
        sealed.importComponents(new StreamSource(scm));
        assertTrue(sealed.isSealedNamespace("urn:m"));
        assertNull(sealed.getElementDeclaration(pool.getFingerprint("urn:m", "square")));
        // Entries 9 to 17 fail on: an unqualified attribute outside the ##other wildcard, a
        // missing kind, a kind that is not the fixed K of shortT, a duplicate key AB, a duplicate
        // unique name A, a keyref ZZ with no key, price 11 above maxInclusive 10, 1.25 with two
        // fraction digits, and an all group without i. The imported schema must produce the same
        // text, messages included, not just the same verdict.
        for (int i = 0; i < DOCS.length; i++) {
            String expected = validate(config, DOCS[i]);
            assertTrue(expected, i == 0 ? expected.equals("valid") : expected.endsWith("\ninvalid"));
            assertEquals(DOCS[i], expected, validate(loaded, DOCS[i]));
        }
        // A result of indexOf greater than zero is enough, because the name attribute can never
        // stand at the very start of the file.
        String model = read(scm);
        String[] names = {"pair", "common", "itemKey", "itemRef", "uname", "root", "shape", "lowT"};
        for (int i = 0; i < names.length; i++) {
            assertTrue(names[i], model.indexOf("name=\"" + names[i] + "\"") > 0);
        }
    }

    @Test
    public void loaderRejectsWhatIsNotAModel() throws Exception {
        // Opens a root element in the model namespace; the cases append components and the closing
        // tag.
        String scm = "<scm:schema xmlns:scm='" + SchemaModelSerializer.NAMESPACE + "'>";
        // Each pair is model text and a fragment of the expected message. The cases are:
        // unreadable XML, a root outside the model namespace, a type attribute naming an id with
        // no type component, an unknown built-in name, a particle referring to an undefined id,
        // and an unknown component element.
        String[][] cases = {
            {"not xml", "Failed to read the compiled schema"},
            {"<schema/>", "not a compiled schema component model"},
            {scm + "<scm:element id='C1' name='e' type='C9' global='true'/></scm:schema>", "C9 is not a type"},
            {scm + "<scm:element id='C1' name='e' type='xs:nosuch'/></scm:schema>", "Unknown built-in type xs:nosuch"},
            {scm + "<scm:complexType id='C1' base='xs:anyType' derivationMethod='restriction'>" +
                    "<scm:elementParticle ref='C7'/></scm:complexType></scm:schema>", "Unresolved reference C7"},
            {scm + "<scm:thing id='C1'/></scm:schema>", "Unknown component thing"},
        };
        for (int i = 0; i < cases.length; i++) {
            try {
                // Each case uses a fresh configuration, and the system id gives the reader a base
                // URI even though the text comes from a string.
                TestLicense.licensed().importComponents(new StreamSource(new StringReader(cases[i][0]), "file:/x.scm"));
                fail(cases[i][0]);
            } catch (XPathException e) {
                assertTrue(e.getMessage(), e.getMessage().indexOf(cases[i][1]) >= 0);
            }
        }
    }

    @Test
    public void validateRefusesSchemaAndModelTogether() throws Exception {
        // Starts the Validate main class in its own JVM, with the same Java home and class path,
        // because the status 2 checked below is a process exit code.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), "com.welromex.Validate", "-xsd:s.xsd", "-scmin:m.scm")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so a child that writes more than the pipe buffer
        // cannot block while the test waits. redirectErrorStream puts the error message on this
        // same stream.
        String text = new String(p.getInputStream().readAllBytes(), "UTF-8");
        assertEquals(text, 2, p.waitFor());
        assertTrue(text, text.startsWith("Cannot mix xsd and scm input"));
    }
}
