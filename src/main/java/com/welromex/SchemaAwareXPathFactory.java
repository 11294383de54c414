package com.welromex;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Validation;
import net.sf.saxon.xpath.XPathFactoryImpl;

/**
 * This is Saxon-SA's implementation of the JAXP XPathFactory.
 */
public class SchemaAwareXPathFactory extends XPathFactoryImpl {

	/**
	 * Create a SchemaAwareXPathFactory using a new SchemaAwareConfiguration
	 */

	public SchemaAwareXPathFactory() {

	}

	/**
	 * Create a SchemaAwareXPathFactory using an existing SchemaAwareConfiguration.
	 */

	public SchemaAwareXPathFactory (Configuration config) {
		// The cast rejects any other Configuration with a ClassCastException at construction time.
		super((SchemaAwareConfiguration)config);
	}

	/**
	 * Make a new Configuration to use in a newly-created XPathEvaluator, with strict
	 * schema validation by default
	 */

    protected Configuration makeConfiguration() {
        // Each evaluator gets its own fresh schema-aware configuration rather than a shared one.
        Configuration config = new SchemaAwareConfiguration();
        config.setSchemaValidationMode(Validation.STRICT);
        return config;
    }
}
