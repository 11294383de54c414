package com.welromex;

import com.welromex.schema.SchemaCompiler;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.TransformerFactoryImpl;

/**
 * A TransformerFactory that uses a schema-aware Saxon configuration.
 */

public class SchemaAwareTransformerFactory extends TransformerFactoryImpl {

	/**
	 * Create a new SchemaAwareTransformerFactory for the Saxon schema-aware product
	 */

	public SchemaAwareTransformerFactory () {
		setConfiguration(new SchemaAwareConfiguration());
	}

	/**
	 * Create a SchemaAwareTransformerFactory using a specific Configuration, which must be
	 * a SchemaAwareConfiguration.
	 */

	public SchemaAwareTransformerFactory(Configuration config) {
		// The cast rejects any other Configuration with a ClassCastException at construction time.
		setConfiguration((SchemaAwareConfiguration)config);
	}

	/**
	 * Add an XML schema supplied as a Source document: the schema is read, compiled and
	 * validated within this factory's configuration.
	 */

	public void addSchema(Source schemaSource) throws TransformerException {
		// This cast holds for configurations installed by either constructor here.
		final SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
		SchemaCompiler schemaCompiler = config.newSchemaCompiler();
		SchemaDocument sdoc = SchemaReader.read(schemaSource, schemaCompiler, config.makePipelineConfiguration(), null);
		// The schema document is first read with the configuration's pipeline, then checked by the
		// same compiler that read it.
		schemaCompiler.validate(sdoc);
	}

}
