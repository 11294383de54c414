/* Part of the engine stand-in: the command-line transformation driver (options only; stylesheets are not run). */
package net.sf.saxon;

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
        DriverOptions options = new DriverOptions(args, "-tf:");
        setFactoryConfiguration(options.schemaAware, options.className);
        Configuration config = factory.getConfiguration();
        config.setHostLanguage(Configuration.XSLT);
        String styleFile = null;
        // Arguments such as -o and name=value parameters fall through this loop without effect,
        // unlike in Saxon's Transform, where they set the output file and the stylesheet
        // parameters.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-?")) {
                usage(config, command);
                return;
            } else if (options.read(arg)) {
                // an option both drivers take
            } else if (arg.startsWith("-xsl:")) {
                styleFile = arg.substring(5);
            } else if (!arg.startsWith("-") && arg.indexOf('=') < 0) {
                if (options.source == null) {
                    options.source = arg;
                } else if (styleFile == null) {
                    styleFile = arg;
                }
            }
        }
        showTime = options.showTime;
        options.start(config, Configuration.XSLT);
        try {
            options.prepare(config);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
        System.err.println("Running the stylesheet" + (styleFile == null ? "" : " " + styleFile)
                + " is not part of the engine stand-in");
        // Saxon's Transform compiles and runs the stylesheet at this point; this stub always exits
        // with status 2 once the setup steps are done.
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
