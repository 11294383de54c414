/*
 * Checks licence handling in the schema-aware configuration. With no licence file it is not
 * schema-aware and refuses to make a schema compiler. Licences whose signature is missing, does
 * not pass or is not base64 are refused, whether given to a JavaVerifier or through a
 * configuration property. Each licensed feature set turns on only its own host languages, checked
 * with isSchemaAware for XSLT, XQUERY and the literal 52, which Configuration names XML_SCHEMA.
 */
package com.welromex.validate;

import com.welromex.TestLicense;

import java.io.BufferedReader;
import java.io.StringReader;

import net.sf.saxon.Configuration;

import org.junit.Test;

import static org.junit.Assert.*;

public class LicenseTest {

    @Test
    public void noLicenseFileMeansNotSchemaAware() {
        try {
            // The test relies on no licence file being present where it runs, so loadLicense must
            // throw.
            new JavaVerifier().loadLicense();
            fail("a licence was found");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("No license file") >= 0);
        }
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        assertFalse(config.isSchemaAware(52));
        try {
            config.newSchemaCompiler();
            fail("schema compiler made without a licence");
        } catch (RuntimeException e) {
            assertTrue(e.getMessage().indexOf("requires a license") >= 0);
        }
    }

    @Test
    public void licenseWithBadSignatureIsRefused() {
        // The three texts have no Signature line, a base64 signature that must not pass, and a
        // signature that is not base64. Each must fail with a message that mentions the signature.
        String[] licenses = {
                "Schema-Aware=yes\nExpiration=never\n",
                "Schema-Aware=yes\nExpiration=never\nSignature=MEUCIQDk1Xc3yY0pA1m3Zb0Ok5Xb3tX2m8z6J6r7mYw1o5d9rgIgQ2Lk1sWbQ9w1o5d9rgQ2Lk1sWbQ9w1o5d9rgQ2Lk0=\n",
                "Schema-Aware=yes\nSignature=not base64\n"};
        for (int i=0; i<licenses.length; i++) {
            JavaVerifier verifier = new JavaVerifier();
            try {
                verifier.supplyLicenseKey(new BufferedReader(new StringReader(licenses[i])));
                fail("licence " + i + " accepted");
            } catch (RuntimeException e) {
                assertTrue(e.getMessage().indexOf("signature") >= 0);
            }
        }
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        try {
            // The second licence, given as a configuration property, must throw as well, and the
            // refusal must leave schema validation (52) off.
            config.setConfigurationProperty("http://welromex.com/oem-data", licenses[1]);
            fail("licence accepted through the configuration");
        } catch (RuntimeException e) {
            assertFalse(config.isSchemaAware(52));
        }
    }

    @Test
    public void featuresGrantOnlyTheirLanguages() {
        // Feature SAQ turns on XQuery alone; SAT,SAV turn on XSLT and 52; the no-argument licence
        // turns on all three.
        SchemaAwareConfiguration config = TestLicense.licensed("SAQ");
        assertTrue(config.isSchemaAware(Configuration.XQUERY));
        assertFalse(config.isSchemaAware(Configuration.XSLT));
        assertFalse(config.isSchemaAware(52));
        config = TestLicense.licensed("SAT,SAV");
        assertTrue(config.isSchemaAware(Configuration.XSLT));
        assertTrue(config.isSchemaAware(52));
        assertFalse(config.isSchemaAware(Configuration.XQUERY));
        config = TestLicense.licensed();
        assertTrue(config.isSchemaAware(Configuration.XSLT) && config.isSchemaAware(Configuration.XQUERY)
                && config.isSchemaAware(52));
    }
}
