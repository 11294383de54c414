package com.welromex;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.Configuration;

/**
 * Command interface to Saxon-SA for running queries
 */

public class Query extends net.sf.saxon.Query {



	/**
	 * Both parameters are ignored: queries always run under a schema-aware configuration.
	 */
	protected Configuration makeConfiguration(boolean schemaAware, String className) {
		return new SchemaAwareConfiguration();
	}

    /**
     * Main program, can be used directly from the command line.
     * @param args command line arguments
     */

    public static void main(String args[]) throws Exception {

        // The second argument is the command name handed to the inherited driver.
        new Query().doQuery(args, "java com.welromex.Query");
    }


}
