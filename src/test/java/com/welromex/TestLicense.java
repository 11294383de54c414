/*
 * Builds SchemaAwareConfiguration objects for tests, with the verifier field replaced through
 * reflection by an instance of this class that holds exactly the feature names a test passes in.
 */
package com.welromex;

import com.welromex.validate.PlatformVerifier;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.BufferedReader;
import java.lang.reflect.Field;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Puts a configuration behind the licence check for tests: its verifier is replaced, by
 * reflection, with one whose features are given by the test.
 */

public class TestLicense extends PlatformVerifier {

    private TestLicense(String grants) {
        features = new Properties();
        // The grants are split on commas and each name is stored with the value 'yes'. 'SAQ,SAV'
        // gives two entries, and an empty string gives none.
        StringTokenizer st = new StringTokenizer(grants, ",");
        while (st.hasMoreTokens()) {
            features.setProperty(st.nextToken(), "yes");
        }
    }

    public void supplyLicenseKey(BufferedReader in) {
    }

    public void loadLicense() {
    }

    /**
     * Make a configuration whose licence grants the named features, e.g. "SAQ,SAV"
     */

    public static SchemaAwareConfiguration licensed(String grants) {
        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        try {
            // Any reflection failure, such as a renamed field, is rethrown unchecked so that the
            // test fails at once.
            Field f = SchemaAwareConfiguration.class.getDeclaredField("verifier");
            f.setAccessible(true);
            f.set(config, new TestLicense(grants));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return config;
    }

    /**
     * Make a configuration with every schema-aware feature granted
     */

    public static SchemaAwareConfiguration licensed() {
        return licensed("Schema-Aware");
    }
}
