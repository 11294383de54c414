/* Part of the engine stand-in: the command-line options and steps shared by the query and transformation drivers. */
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
 * The options both drivers read (-sa, the class option, -t, -xsd, -s, -val), and what they do
 * with them: show the timing header, ask for the licence, load the schemas and validate the source.
 */
class DriverOptions {

    boolean schemaAware = false;
    String className = null;
    boolean showTime = false;
    List schemas = new ArrayList();
    String source = null;
    int validation = 0;

    /** Look for -sa and for the option that names the class to use (such as "-tf:") */
    DriverOptions(String[] args, String classOption) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("-sa")) {
                schemaAware = true;
            } else if (args[i].startsWith(classOption)) {
                className = args[i].substring(classOption.length());
            }
        }
    }

    /** Take a shared option; false if the argument is not one of them */
    boolean read(String arg) {
        if (arg.equals("-t")) {
            showTime = true;
        } else if (arg.startsWith("-xsd:")) {
            StringTokenizer st = new StringTokenizer(arg.substring(5), ";");
            while (st.hasMoreTokens()) {
                schemas.add(st.nextToken());
            }
        } else if (arg.startsWith("-s:")) {
            source = arg.substring(3);
        } else if (arg.equals("-val") || arg.equals("-val:strict")) {
            validation = 1;
        } else if (arg.equals("-val:lax")) {
            validation = 2;
        } else {
            return false;
        }
        return true;
    }

    /** With -t show the product and platform and time the run; with -sa or -val ask for the licence */
    void start(Configuration config, int language) {
        if (showTime) {
            System.err.println(config.getProductTitle());
            System.err.println(Configuration.getPlatform().getPlatformVersion());
            config.setTiming(true);
        }
        if (schemaAware || validation != 0) {
            // -sa and -val ask for the licence: without one the configuration says so and runs non-schema-aware
            config.isSchemaAware(language);
        }
    }

    /**
     * Load the schema documents and validate the source document, as the options ask;
     * on failure report it and exit with status 2.
     */
    void prepare(Configuration config) {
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
}
