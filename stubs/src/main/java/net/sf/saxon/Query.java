/* Part of the engine stand-in: the command-line query driver (options only; queries are not run). */
package net.sf.saxon;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.Sender;
import net.sf.saxon.event.Sink;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;

/**
 * Handles the command-line options that set up the configuration (-sa, -xsd, -s with -val,
 * -update, -t, -?); running the query itself is not part of the engine stand-in.
 */
public class Query {

    protected Configuration config;
    protected boolean showTime = false;

    /**
     * Make the Configuration; a subclass may return a schema-aware one.
     * @param className the Configuration class to use, or null for the default
     */
    protected Configuration makeConfiguration(boolean schemaAware, String className) {
        if (className != null) {
            try {
                return (Configuration)Class.forName(className).newInstance();
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot make configuration " + className + ": " + e);
            }
        }
        return new Configuration();
    }

    /**
     * Process the command line.
     */
    public void doQuery(String[] args, String command) {
        boolean schemaAware = false;
        String className = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-sa")) {
                schemaAware = true;
            } else if (args[i].startsWith("-config:")) {
                className = args[i].substring(8);
            }
        }
        config = makeConfiguration(schemaAware, className);
        config.setHostLanguage(Configuration.XQUERY);
        List schemas = new ArrayList();
        String source = null;
        String queryFile = null;
        int validation = 0;
        boolean updating = false;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-?")) {
                usage(command);
                return;
            } else if (arg.equals("-t")) {
                showTime = true;
            } else if (arg.startsWith("-xsd:")) {
                addTokens(schemas, arg.substring(5));
            } else if (arg.startsWith("-s:")) {
                source = arg.substring(3);
            } else if (arg.equals("-val") || arg.equals("-val:strict")) {
                validation = 1;
            } else if (arg.equals("-val:lax")) {
                validation = 2;
            } else if (arg.equals("-update:on")) {
                updating = true;
            } else if (arg.startsWith("-q:")) {
                queryFile = arg.substring(3);
            } else if (!arg.startsWith("-") && queryFile == null && arg.indexOf('=') < 0) {
                queryFile = arg;
            }
        }
        if (showTime) {
            System.err.println(config.getProductTitle());
            System.err.println(Configuration.getPlatform().getPlatformVersion());
            config.setTiming(true);
        }
        if (schemaAware) {
            // -sa asks for the licence: without one the configuration says so and runs non-schema-aware
            config.isSchemaAware(Configuration.XQUERY);
        }
        try {
            prepare(config, schemas, source, validation);
            config.newQueryParser(updating);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
        System.err.println("Running the query" + (queryFile == null ? "" : " " + queryFile)
                + " is not part of the engine stand-in");
        System.exit(2);
    }

    static void addTokens(List list, String value) {
        StringTokenizer st = new StringTokenizer(value, ";");
        while (st.hasMoreTokens()) {
            list.add(st.nextToken());
        }
    }

    /**
     * Load the schema documents and validate the source document, as the options ask;
     * on failure report it and exit with status 2.
     */
    static void prepare(Configuration config, List schemas, String source, int validation) {
        try {
            for (Iterator it = schemas.iterator(); it.hasNext();) {
                String name = (String)it.next();
                config.addSchemaSource(new StreamSource(new File(name).toURI().toString()), null);
            }
            if (source != null) {
                Source in = new StreamSource(new File(source).toURI().toString());
                if (validation != 0) {
                    AugmentedSource as = AugmentedSource.makeAugmentedSource(in);
                    as.setSchemaValidationMode(validation);
                    in = as;
                }
                new Sender(config.makePipelineConfiguration()).send(in, new Sink(), true);
            }
        } catch (SchemaException e) {
            System.err.println("Schema processing failed: " + e.getMessage());
            System.exit(2);
        } catch (XPathException e) {
            config.reportFatalError(e);
            System.err.println("Validation of source document failed");
            System.exit(2);
        }
    }

    protected void usage(String command) {
        System.err.println(config.getProductTitle());
        System.err.println("Usage: " + command + " [options] {queryfile} {param=value...}");
        System.err.println("Options: ");
        System.err.println("  -o:filename     Send output to named file");
        System.err.println("  -q:filename     Query file");
        System.err.println("  -s:file         Take input from specified file");
        System.err.println("  -sa             Schema-aware query");
        System.err.println("  -t              Display version and timing information");
        System.err.println("  -update:on|off  Enable XQuery Update");
        System.err.println("  -val[:lax]      Validate source documents using schema");
        System.err.println("  -xsd:file;file  Load schema documents");
        System.err.println("  -?              Display this message ");
    }
}
