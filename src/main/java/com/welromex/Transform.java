package com.welromex;

import net.sf.saxon.Configuration;

/**
 * The Transform class enables a stylesheet transformation to be run from the
 * command line.
 * <p> To run XSLT transformations in schema-aware mode, it is necessary to use this class in preference
 * to net.sf.saxon.Transform.</p>
 */

public class Transform extends net.sf.saxon.Transform {

    /**
	  * Create the Transformer Factory, always schema-aware
	  */

	public void setFactoryConfiguration(boolean schemaAware, String className) {
		// The schemaAware flag from the command line is ignored, so the factory is always
		// configured as schema-aware.
		super.setFactoryConfiguration(true, className);
	}

	/**
	  * Get the configuration object
	  */

	public Configuration getConfiguration() {
		// The factory field is inherited and set by setFactoryConfiguration.
		return factory.getConfiguration();
	}

	/**
	  * Main class to run the transform
	  * @param args command line arguments
	  */

	public static void main (String args[])  throws Exception {
		// The second argument is the command name handed to the inherited driver.
		new Transform().doTransform(args, "java com.welromex.Transform");
	}

}
