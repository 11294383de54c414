/* Part of the engine stand-in: the command-line transformation driver (options only; stylesheets are not run). */
package net.sf.saxon;

import java.util.ArrayList;
import java.util.List;

/**
 * Handles the command-line options that set up the configuration (-sa, -xsd, -s with -val, -t,
 * -?); running the stylesheet itself is not part of the engine stand-in.
 */
public class Transform {

    protected TransformerFactoryImpl factory;
    protected boolean showTime = false;

    /**
     * Create the TransformerFactory: of the named class if given; the schema-aware edition's
     * factory (loaded by name) if schemaAware; else the plain one.
     */
    public void setFactoryConfiguration(boolean schemaAware, String className) {
        String name = className;
        if (name == null && schemaAware) {
            name = "com.welromex.SchemaAwareTransformerFactory";
        }
        if (name != null) {
            try {
                factory = (TransformerFactoryImpl)Class.forName(name).newInstance();
                return;
            } catch (Exception e) {
                throw new IllegalArgumentException("Cannot make TransformerFactory " + name + ": " + e);
            }
        }
        factory = new TransformerFactoryImpl();
    }

    /**
     * Process the command line.
     */
    public void doTransform(String[] args, String command) {
        boolean schemaAware = false;
        String className = null;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-sa")) {
                schemaAware = true;
            } else if (args[i].startsWith("-tf:")) {
                className = args[i].substring(4);
            }
        }
        setFactoryConfiguration(schemaAware, className);
        Configuration config = factory.getConfiguration();
        config.setHostLanguage(Configuration.XSLT);
        List schemas = new ArrayList();
        String source = null;
        String styleFile = null;
        int validation = 0;
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-?")) {
                usage(config, command);
                return;
            } else if (arg.equals("-t")) {
                showTime = true;
            } else if (arg.startsWith("-xsd:")) {
                Query.addTokens(schemas, arg.substring(5));
            } else if (arg.startsWith("-s:")) {
                source = arg.substring(3);
            } else if (arg.equals("-val") || arg.equals("-val:strict")) {
                validation = 1;
            } else if (arg.equals("-val:lax")) {
                validation = 2;
            } else if (arg.startsWith("-xsl:")) {
                styleFile = arg.substring(5);
            } else if (!arg.startsWith("-") && arg.indexOf('=') < 0) {
                if (source == null) {
                    source = arg;
                } else if (styleFile == null) {
                    styleFile = arg;
                }
            }
        }
        if (showTime) {
            System.err.println(config.getProductTitle());
            System.err.println(Configuration.getPlatform().getPlatformVersion());
            config.setTiming(true);
        }
        if (schemaAware) {
            // -sa asks for the licence: without one the configuration says so and runs non-schema-aware
            config.isSchemaAware(Configuration.XSLT);
        }
        try {
            Query.prepare(config, schemas, source, validation);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
        System.err.println("Running the stylesheet" + (styleFile == null ? "" : " " + styleFile)
                + " is not part of the engine stand-in");
        System.exit(2);
    }

    protected void usage(Configuration config, String command) {
        System.err.println(config.getProductTitle());
        System.err.println("Usage: " + command + " [options] {source-file} {stylesheet} {param=value...}");
        System.err.println("Options: ");
        System.err.println("  -o:filename     Send output to named file");
        System.err.println("  -s:file         Take input from specified file");
        System.err.println("  -sa             Schema-aware transformation");
        System.err.println("  -t              Display version and timing information");
        System.err.println("  -val[:lax]      Validate source documents using schema");
        System.err.println("  -xsd:file;file  Load schema documents");
        System.err.println("  -xsl:filename   Stylesheet file");
        System.err.println("  -?              Display this message ");
    }
}
