/* Part of the engine stand-in: the command-line query driver (options only; queries are not run). */
package net.sf.saxon;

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
        DriverOptions options = new DriverOptions(args, "-config:");
        config = makeConfiguration(options.schemaAware, options.className);
        config.setHostLanguage(Configuration.XQUERY);
        String queryFile = null;
        boolean updating = false;
        // Arguments such as -o and name=value parameters fall through this loop without effect,
        // unlike in Saxon's Query, where they set the output file and the query parameters.
        for (int i = 0; i < args.length; i++) {
            String arg = args[i];
            if (arg.equals("-?")) {
                usage(command);
                return;
            } else if (options.read(arg)) {
                // an option both drivers take
            } else if (arg.equals("-update:on")) {
                updating = true;
            } else if (arg.startsWith("-q:")) {
                queryFile = arg.substring(3);
            } else if (!arg.startsWith("-") && queryFile == null && arg.indexOf('=') < 0) {
                queryFile = arg;
            }
        }
        showTime = options.showTime;
        options.start(config, Configuration.XQUERY);
        try {
            options.prepare(config);
            config.newQueryParser(updating);
        } catch (RuntimeException e) {
            System.err.println(e.getMessage());
            System.exit(2);
        }
        System.err.println("Running the query" + (queryFile == null ? "" : " " + queryFile)
                + " is not part of the engine stand-in");
        // Saxon's Query compiles and runs the query at this point; this stub always exits with
        // status 2 once the setup steps are done.
        System.exit(2);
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
