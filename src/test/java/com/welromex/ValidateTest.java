/*
 * Runs the Validate command-line driver in child JVMs and checks the messages, counts and exit
 * status it writes. The schema covers facets, lists, unions, IDs, identity constraints, xsi:type
 * and blocking. The nested Licensed subclass is the main class of each run, so schema-aware
 * validation is allowed. run captures standard error and records the exit status in a field that
 * the tests read afterwards.
 */
package com.welromex;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class ValidateTest {

    /** Validate behind the licence check */
    public static class Licensed extends Validate {
        /**
         * Replacing the configuration with a TestLicense one lets the child process validate
         * without a licence file.
         */
        protected void setConfiguration() {
            config = TestLicense.licensed();
        }

        public static void main(String[] args) {
            new Licensed().doValidate(args, "Validate");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XSI = " xmlns:xsi='http://www.w3.org/2001/XMLSchema-instance'";

    /**
     * Each simple type tests one facet or variety, and root's children use these types in a fixed
     * sequence of optional elements, so a document can exercise one type at a time. item is
     * limited to three occurrences and blocks extension. root carries a key, a keyref and a unique
     * constraint.
     */
    private static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>\n" +
            "<xs:simpleType name='code'><xs:restriction base='xs:string'><xs:pattern value='[A-Z]{3}'/>" +
            "</xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='color'><xs:restriction base='xs:string'><xs:enumeration value='red'/>" +
            "<xs:enumeration value='blue'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='small'><xs:restriction base='xs:integer'><xs:maxInclusive value='10'/>" +
            "</xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='short'><xs:restriction base='xs:string'><xs:maxLength value='3'/>" +
            "</xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='ints'><xs:list itemType='xs:int'/></xs:simpleType>\n" +
            "<xs:simpleType name='intOrDate'><xs:union memberTypes='xs:int xs:date'/></xs:simpleType>\n" +
            "<xs:complexType name='base'><xs:sequence><xs:element name='x' type='xs:int'/></xs:sequence>" +
            "<xs:attribute name='id' type='xs:ID'/><xs:attribute name='ref' type='xs:IDREF'/>" +
            "<xs:attribute name='req' use='required'/><xs:attribute name='fx' type='xs:decimal' fixed='1.0'/></xs:complexType>\n" +
            "<xs:complexType name='ext'><xs:complexContent><xs:extension base='base'/></xs:complexContent>" +
            "</xs:complexType>\n" +
            "<xs:complexType name='other'><xs:sequence><xs:element name='x' type='xs:int'/></xs:sequence>" +
            "</xs:complexType>\n" +
            "<xs:element name='root'><xs:complexType><xs:sequence>\n" +
            "<xs:element name='a' type='code' minOccurs='0'/><xs:element name='b' type='color' minOccurs='0'/>" +
            "<xs:element name='c' type='small' minOccurs='0'/><xs:element name='d' type='short' minOccurs='0'/>" +
            "<xs:element name='e' type='ints' minOccurs='0'/><xs:element name='f' type='intOrDate' minOccurs='0'/>" +
            "<xs:element name='item' type='base' minOccurs='0' maxOccurs='3' block='extension'/>" +
            "<xs:element name='n' type='xs:int' minOccurs='0'/>" +
            "<xs:element name='k' minOccurs='0' maxOccurs='unbounded'><xs:complexType>" +
            "<xs:attribute name='key'/><xs:attribute name='ref'/></xs:complexType></xs:element>\n" +
            "</xs:sequence></xs:complexType>\n" +
            "<xs:key name='kk'><xs:selector xpath='k'/><xs:field xpath='@key'/></xs:key>" +
            "<xs:keyref name='kr' refer='kk'><xs:selector xpath='k'/><xs:field xpath='@ref'/></xs:keyref>" +
            "<xs:unique name='uu'><xs:selector xpath='item'/><xs:field xpath='x'/></xs:unique>\n" +
            "</xs:element></xs:schema>";

    /**
     * Satisfies every rule of SCHEMA at once. The padded ' 5 ' passes maxInclusive 10 once
     * whitespace is collapsed, and fx='1.00' equals the fixed 1.0 as a decimal. The IDREF i1
     * matches an ID, and key 'a' exists for the keyref on the second k.
     */
    private static final String VALID = "<root" + XSI + ">\n<a>ABC</a><b>red</b><c> 5 </c><d>ab</d>" +
            "<e>1 2</e><f>2020-01-01</f><!-- c -->\n<item id='i1' req='r'><x>1</x></item>" +
            "<item ref='i1' req='r' fx='1.00'><x>2</x></item>\n<n>3</n><k key='a'/><k key='b' ref='a'/></root>";

    private File write(String name, String text) throws Exception {
        File f = new File(tmp.getRoot(), name);
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
        return f;
    }

    /** The exit status of the last run */
    private int status;

    /** Run Validate in a new JVM with the given arguments; return what it wrote to System.err */
    private String run(String[] args) throws Exception {
        // The command is the running JRE's java with the test class path and the Licensed main
        // class, followed by the given arguments.
        List cmd = new ArrayList(Arrays.asList(new String[]{
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), Licensed.class.getName()}));
        cmd.addAll(Arrays.asList(args));
        // Standard output is discarded and stdin is closed at once, so the child never waits for
        // input. Only stderr, where the driver writes its messages, is kept.
        Process p = new ProcessBuilder(cmd).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        p.getOutputStream().close();
        // Standard error is read to the end before waitFor, so a child that writes a lot cannot
        // block on a full pipe.
        String err = new String(p.getErrorStream().readAllBytes());
        status = p.waitFor();
        return err;
    }

    @Test
    public void validDocumentIsValidated() throws Exception {
        File xsd = write("s.xsd", SCHEMA);
        File doc = write("ok.xml", VALID);
        // -t asks for the timing and progress lines asserted below, including the product title at
        // the start.
        String err = run(new String[]{"-t", "-xsd:" + xsd, doc.getPath()});
        assertTrue(err, err.startsWith(TestLicense.licensed().getProductTitle()));
        assertTrue(err, err.indexOf("Schema checking successful. Time: ") >= 0);
        assertTrue(err, err.indexOf("Processing " + doc.toURI()) >= 0);
        assertTrue(err, err.indexOf("Validation time: ") >= 0);
        assertTrue(err, err.indexOf("Validation successful") >= 0);
        // Neither an error nor a 'valid documents' summary may appear for this single valid
        // document.
        assertTrue(err, err.indexOf("Error") < 0 && err.indexOf("valid documents") < 0);
        assertEquals(0, status);
    }

    @Test
    public void invalidDocumentsAreReportedWithLineAndName() throws Exception {
        String[][] cases = {
                // document, line (0: the document as a whole), message
                {"<root>\n<zz/></root>", "2", "In content of <root>: element <zz> is not allowed here"},
                {"<root>\n<item req='r'></item></root>", "2", "In content of <item>: the content model does not allow the element to end here"},
                {"<root><b>red</b>\n<a>ABC</a></root>", "2", "In content of <root>: element <a> is not allowed here"},
                {"<root><item req='r'><x>1</x></item><item req='r'><x>2</x></item>\n<item req='r'><x>3</x></item>" +
                        "<item req='r'><x>4</x></item></root>", "2", "In content of <root>: element <item> is not allowed here"},
                {"<root>\n<a>abc</a></root>", "2", "The content of <a> is not valid: Value \"abc\" contravenes the pattern facet"},
                {"<root>\n<b>green</b></root>", "2", "The content of <b> is not valid: Value \"green\" contravenes the enumeration facet"},
                {"<root>\n<c>11</c></root>", "2", "The content of <c> is not valid: Value \"11\" contravenes the maxInclusive facet"},
                {"<root>\n<d>abcd</d></root>", "2", "The content of <d> is not valid: Value \"abcd\" contravenes the maxLength facet"},
                {"<root>\n<e>1 x</e></root>", "2", "The content of <e> is not valid: Value 'x' is not a valid xs:int"},
                {"<root>\n<f>soon</f></root>", "2", "The content of <f> is not valid: Value \"soon\" does not match any member of the union"},
                {"<root>\ntext<a>ABC</a></root>", "2", "In content of <root>: the content model for the type"},
                {"<root>\n<item req='r' bogus='1'><x>1</x></item></root>", "2", "Attribute @bogus is not allowed on <item>"},
                {"<root>\n<item><x>1</x></item></root>", "2", "Required attribute @req is missing from <item>"},
                {"<root>\n<item req='r' fx='1.1'><x>1</x></item></root>", "2", "The value \"1.1\" of attribute @fx does not match the required fixed value \"1\""},
                {"<root><item id='i' req='r'><x>1</x></item>\n<item id='i' req='r'><x>2</x></item></root>", "2", "ID value 'i' is not unique"},
                {"<root>\n<item ref='j' req='r'><x>1</x></item></root>", "0", "There is one IDREF value with no corresponding ID:\n    j"},
                {"<root><k key='a'/>\n<k key='a'/></root>", "2", "Duplicate value for key \"kk\": \"a\""},
                {"<root><item req='r'><x>1</x></item>\n<item req='r'><x>1</x></item></root>", "2", "Duplicate value for unique constraint \"uu\""},
                {"<root><k key='a'/>\n<k key='b' ref='c'/></root>", "2", "No referenced value found for keyRef \"kr\": \"c\""},
                {"<root" + XSI + ">\n<n xsi:nil='true'/></root>", "2", "Element <n> is not nillable, so xsi:nil must not be present"},
                {"<root" + XSI + ">\n<item xsi:type='other' req='r'><x>1</x></item></root>", "2",
                        "The type 'other' named in xsi:type is not validly derived from the declared type of element <item>"},
                {"<root" + XSI + ">\n<item xsi:type='ext' req='r'><x>1</x></item></root>", "2",
                        "The type 'ext' named in xsi:type is not validly derived from the declared type of element <item>: " +
                        "Type 'ext' is not validly derived from type 'base': derivation by extension is blocked"}};
        File xsd = write("s.xsd", SCHEMA);
        StringBuffer docs = new StringBuffer();
        for (int i = 0; i < cases.length; i++) {
            // All files are joined with ';' into one -s: argument, so a single run validates them
            // in order. The list ends with a ';' after the last file.
            docs.append(write("bad" + i + ".xml", cases[i][0])).append(';');
        }
        String err = run(new String[]{"-t", "-xsd:" + xsd, "-s:" + docs});
        // Splitting on 'Processing ' yields the text before the first document plus one part per
        // document. That gives cases.length + 1 parts, with part i + 1 belonging to case i.
        String[] parts = err.split("Processing ");
        assertEquals(err, cases.length + 1, parts.length);
        for (int i = 0; i < cases.length; i++) {
            String part = parts[i + 1];
            String where = (cases[i][1].equals("0") ? "Error in " : "Error on line " + cases[i][1] + " of ") +
                    new File(tmp.getRoot(), "bad" + i + ".xml").toURI() + ":\n  ";
            assertTrue(i + ": " + part, part.indexOf(where + cases[i][2]) >= 0);
            assertTrue(i + ": " + part, part.indexOf("Validation unsuccessful") >= 0);
        }
        // The summary ends the output with the platform line separator and counts every case as
        // invalid.
        assertTrue(err, err.endsWith("0 valid documents; " + cases.length + " invalid documents" +
                System.getProperty("line.separator")));
        // an invalid document ends the run with status 1
        assertEquals(1, status);
    }

    @Test
    public void redefinedGroupsAndUntypedFixedValuesAreApplied() throws Exception {
        String xs = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>";
        // Declares g as a simple element and mx with mixed content, both fixed to 'abc'. The valid
        // mx document splits the text with a comment, so the fixed value is expected to match the
        // text without the comment.
        String fixed = xs + "<xs:element name='g' fixed='abc'/><xs:element name='mx' fixed='abc'><xs:complexType mixed='true'>" +
                "<xs:sequence><xs:element name='b' minOccurs='0'/></xs:sequence></xs:complexType></xs:element></xs:schema>";
        write("base.xsd", xs + "<xs:group name='Extra'><xs:sequence><xs:element name='e1'/></xs:sequence></xs:group>" +
                "<xs:attributeGroup name='Attrs'><xs:attribute name='a1' type='xs:int'/></xs:attributeGroup></xs:schema>");
        // In the redefinition, group Extra refers to its base form and appends e2, and Attrs adds
        // a2. A root with only e1 therefore lacks e2.
        String[][] cases = {
                // schema, a valid document, an invalid document, its error
                {xs + "<xs:redefine schemaLocation='base.xsd'><xs:group name='Extra'><xs:sequence><xs:group ref='Extra'/>" +
                        "<xs:element name='e2'/></xs:sequence></xs:group><xs:attributeGroup name='Attrs'>" +
                        "<xs:attributeGroup ref='Attrs'/><xs:attribute name='a2' type='xs:int'/></xs:attributeGroup></xs:redefine>" +
                        "<xs:element name='root'><xs:complexType><xs:group ref='Extra'/><xs:attributeGroup ref='Attrs'/>" +
                        "</xs:complexType></xs:element></xs:schema>",
                        "<root a1='1' a2='2'><e1/><e2/></root>", "<root a1='1'><e1/></root>", "Expected: e2"},
                {fixed, "<g>abc</g>", "<g>abd</g>", "The content of <g> differs from the fixed value"},
                {fixed, "<mx>a<!-- c -->bc</mx>", "<mx>abd</mx>", "The content of <mx> differs from the fixed value"}};
        for (int i = 0; i < cases.length; i++) {
            String xsd = write("s" + i + ".xsd", cases[i][0]).getPath();
            String docs = write("ok" + i + ".xml", cases[i][1]) + ";" + write("bad" + i + ".xml", cases[i][2]);
            String err = run(new String[]{"-t", "-xsd:" + xsd, "-s:" + docs});
            // The valid file is listed first, so its success message must come before the error
            // for the invalid one, and the summary must count one of each.
            assertTrue(i + ": " + err, err.indexOf("Validation successful") < err.indexOf(cases[i][3]) &&
                    err.indexOf("1 valid document; 1 invalid document") > 0);
        }
    }

    @Test
    public void optionsReachTheValidation() throws Exception {
        String xsd = write("s.xsd", SCHEMA).getPath();
        String ok = write("ok.xml", VALID).getPath();
        String laxOk = write("lax1.xml", "<other><root><a>ABC</a></root><x/></other>").getPath();
        String laxBad = write("lax2.xml", "<other><x/><root><a>abc</a></root></other>").getPath();
        // With -val:lax the undeclared outer <other> is skipped, but the declared <root> inside it
        // is still validated. Only the second file, where 'abc' fails the pattern, is invalid.
        String err = run(new String[]{"-t", "-val:lax", "-xsd:" + xsd, laxOk, laxBad});
        assertTrue(err, err.indexOf("pattern facet") > 0 && err.indexOf("1 valid document; 1 invalid document") > 0);
        // Without -val, the run rejects the undeclared <other> itself.
        err = run(new String[]{"-xsd:" + xsd, laxOk});
        assertTrue(err, err.indexOf("There is no global declaration for element <other>") > 0);

        // -top takes a name in {uri}local form. {}item is item with no namespace, which does not
        // match root, while the plain form root passes.
        err = run(new String[]{"-t", "-xsd:" + xsd, "-top:{}item", ok});
        assertTrue(err, err.indexOf("Top-level element name is <root>, required name is <item>") > 0);
        err = run(new String[]{"-t", "-xsd:" + xsd, "-top:root", ok});
        assertTrue(err, err.indexOf("Validation successful") > 0);

        String loc = write("loc.xml", "<root" + XSI + " xsi:noNamespaceSchemaLocation='s.xsd'><c>11</c></root>").getPath();
        // -xsiloc:on lets the noNamespaceSchemaLocation hint load s.xsd, so c=11 fails
        // maxInclusive. With off the hint is ignored and root has no declaration.
        err = run(new String[]{"-xsiloc:on", loc});
        assertTrue(err, err.indexOf("Error on line 1 of " + new File(loc).toURI() +
                ":\n  The content of <c> is not valid") >= 0);
        err = run(new String[]{"-xsiloc:off", loc});
        assertTrue(err, err.indexOf("There is no global declaration for element <root>") > 0);

        // maxOccurs 3 is above the lower limit 1, so item is counted rather than unrolled
        String four = write("four.xml", "<root><item req='r'><x>1</x></item><item req='r'><x>2</x></item>" +
                "<item req='r'><x>3</x></item><item req='r'><x>4</x></item></root>").getPath();
        err = run(new String[]{"-limits:1,2", "-xsd:" + xsd, four});
        assertTrue(err, err.indexOf("In content of <root>: Too many occurrences of repeating element: " +
                "found 4 occurrences but maxOccurs is 3 (at element <item>)") > 0);
        // Without -limits the same document fails with the ordinary 'not allowed here' message
        // instead of a count.
        err = run(new String[]{"-xsd:" + xsd, four});
        assertTrue(err, err.indexOf("In content of <root>: element <item> is not allowed here") > 0);
    }

    @Test
    public void missingSourceFileEndsTheRun() throws Exception {
        String xsd = write("s.xsd", SCHEMA).getPath();
        String ok = write("ok.xml", VALID).getPath();
        String missing = new File(tmp.getRoot(), "none.xml").getPath();
        // The missing file comes second, so the first document is still validated and reported
        // before the run stops with status 2.
        String err = run(new String[]{"-t", "-xsd:" + xsd, ok, missing});
        assertEquals(2, status);
        assertTrue(err, err.indexOf("Validation successful") > 0);
        assertTrue(err, err.indexOf("Source file " + missing + " does not exist") > 0);
    }
}
