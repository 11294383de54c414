/*
 * Checks that the factories and the command-line Query and Transform drivers work with a
 * SchemaAwareConfiguration and refuse a plain Configuration. Runs that need schema awareness are
 * started in a child JVM so their exit status and console output can be asserted. The nested
 * subclasses give those child runs a TestLicense configuration with the schema-aware features
 * granted. The unnested drivers are run to show the messages produced without a licence.
 */
package com.welromex;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringReader;
import java.nio.file.Files;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class FactoriesAndDriversTest {

    /** The query driver behind the licence check */
    public static class LicensedQuery extends Query {
        /**
         * Overridden so that every configuration the query driver creates comes from TestLicense,
         * ignoring the schemaAware flag and the class name.
         */
        protected Configuration makeConfiguration(boolean schemaAware, String className) {
            return TestLicense.licensed();
        }

        public static void main(String[] args) {
            new LicensedQuery().doQuery(args, "Query");
        }
    }

    /** The transformation driver behind the licence check */
    public static class LicensedTransform extends Transform {
        public void setFactoryConfiguration(boolean schemaAware, String className) {
            // The superclass call runs first so that the factory exists; its configuration is then
            // replaced by a licensed one.
            super.setFactoryConfiguration(schemaAware, className);
            factory.setConfiguration(TestLicense.licensed());
        }

        public static void main(String[] args) {
            new LicensedTransform().doTransform(args, "Transform");
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static final String XSD = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
            "<xs:element name='n' type='xs:int'/></xs:schema>";

    private String write(String name, String content) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Files.write(f.toPath(), content.getBytes());
        return f.getPath();
    }

    /** Runs a main class in a child JVM and returns its exit code and output */
    private static String run(String main, String[] args) throws Exception {
        // The four fixed slots hold the java executable of the running JRE, -cp, the current class
        // path and the main class. The caller's arguments follow from index 4.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = main;
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Merging stderr into stdout puts all messages in one stream, and the child cannot block
        // on an unread error pipe.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // The result is the exit status, a space and the trimmed output, so an expected prefix
        // such as '2 No license' checks both at once.
        return p.waitFor() + " " + out.trim();
    }

    @Test
    public void transformerFactoryAddsSchemasToItsConfiguration() throws Exception {
        SchemaAwareConfiguration config = TestLicense.licensed();
        SchemaAwareTransformerFactory factory = new SchemaAwareTransformerFactory(config);
        factory.addSchema(new StreamSource(new StringReader(XSD), "file:/n.xsd"));
        assertNotNull(config.getElementDeclaration(config.getNamePool().allocate("", "", "n") & 0xfffff));
        // A listener that does nothing keeps the errors from the broken schema below from being
        // printed. The test still expects the failure as a TransformerException.
        config.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {}
            public void error(TransformerException e) {}
            public void fatalError(TransformerException e) {}
        });
        try {
            // Replacing xs:int with xs:nope names a type that does not exist, so addSchema is
            // expected to throw.
            factory.addSchema(new StreamSource(new StringReader(XSD.replace("xs:int", "xs:nope"))));
            fail("invalid schema accepted");
        } catch (TransformerException e) {
            assertNull(config.getElementDeclaration(config.getNamePool().allocate("", "", "nope") & 0xfffff));
        }
        assertTrue(new SchemaAwareTransformerFactory().getConfiguration() instanceof SchemaAwareConfiguration);
        try {
            // Passing a plain Configuration is expected to fail with ClassCastException.
            new SchemaAwareTransformerFactory(new Configuration());
            fail("plain configuration accepted");
        } catch (ClassCastException e) {
            // refused
        }
    }

    @Test
    public void xpathFactoryMakesAStrictSchemaAwareConfiguration() {
        Configuration config = new SchemaAwareXPathFactory().getConfiguration();
        assertTrue(config instanceof SchemaAwareConfiguration);
        assertEquals(1, config.getSchemaValidationMode());
        SchemaAwareConfiguration own = TestLicense.licensed();
        assertSame(own, new SchemaAwareXPathFactory(own).getConfiguration());
        try {
            new SchemaAwareXPathFactory(new Configuration());
            fail("plain configuration accepted");
        } catch (ClassCastException e) {
            // refused
        }
    }

    @Test
    public void driversUseTheSchemaAwareConfiguration() {
        PrintStream saved = System.err;
        // The help output from '-?' is swallowed here. The original stream is put back in finally
        // even if an assertion fails.
        System.setErr(new PrintStream(new ByteArrayOutputStream()));
        try {
            // The anonymous subclass exposes the driver's protected config field through toString
            // so that its class can be checked after doQuery.
            Query query = new Query() {
                public String toString() {
                    return config.getClass().getName();
                }
            };
            query.doQuery(new String[]{"-?"}, "Query");
            assertEquals(SchemaAwareConfiguration.class.getName(), query.toString());
            Transform transform = new Transform();
            transform.doTransform(new String[]{"-?"}, "Transform");
            assertTrue(transform.getConfiguration() instanceof SchemaAwareConfiguration);
        } finally {
            System.setErr(saved);
        }
    }

    @Test
    public void schemaAwareRunsNeedTheLicenceAndValidateTheSource() throws Exception {
        String xsd = write("n.xsd", XSD);
        String bad = write("bad.xml", "<n>abc</n>");
        String[] query = {"-sa", "-xsd:" + xsd, "-s:" + bad, "-val:strict", "q.xq"};
        String[] transform = {"-sa", "-xsd:" + xsd, "-s:" + bad, "-val:strict", "-xsl:t.xsl"};
        String[] mains = {"com.welromex.Query", "com.welromex.Transform"};
        for (int i = 0; i < 2; i++) {
            // -sa alone asks for the licence
            String out = run(mains[i], new String[]{"-sa", i == 0 ? "q.xq" : "-xsl:t.xsl"});
            assertTrue(out, out.startsWith("2 No license file license.lic found on the class path. " +
                    "Running in non-schema-aware mode"));
            assertTrue(out, out.endsWith("is not part of the engine stand-in"));
            // so does -val, and nothing is validated without it
            out = run(mains[i], new String[]{"-val", "-s:" + bad, i == 0 ? "q.xq" : "-xsl:t.xsl"});
            assertEquals("2 No license file license.lic found on the class path. Running in non-schema-aware mode\n" +
                    "Operation requires a license for schema-aware processing", out);
        }
        // Building a document with validation mode 1 directly on an unlicensed configuration must
        // also fail, with a RuntimeException that mentions the licence.
        AugmentedSource as = AugmentedSource.makeAugmentedSource(new StreamSource(new File(bad)));
        as.setSchemaValidationMode(1);
        try {
            new SchemaAwareConfiguration().buildDocument(as);
            fail("validated without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("requires a license") >= 0);
        }
        // The licensed driver gets past the licence check, so the bad source reaches validation.
        // 'abc' is not an xs:int, and each driver reports this under its own error code before
        // failing.
        String out = run(LicensedQuery.class.getName(), query);
        assertTrue(out, out.indexOf("XQDY0027: The content of <n> is not valid: Value 'abc' is not a valid xs:int") > 0);
        assertTrue(out, out.endsWith("Validation of source document failed"));
        out = run(LicensedTransform.class.getName(), transform);
        assertTrue(out, out.indexOf("XTTE1510: The content of <n> is not valid") > 0);
        assertTrue(out, out.startsWith("2 ") && out.endsWith("Validation of source document failed"));
    }
}
