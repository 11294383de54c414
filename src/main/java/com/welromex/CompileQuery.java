/*
 * Command-line driver that turns XQuery files into Java source through one shared QueryCompiler.
 * run scans options into the fields below until the first argument without a leading dash, and
 * treats every argument from there on as a query file. The compiler gets the output directory,
 * explain, servlet and superclass settings once. Each file then gets its own base URI and class
 * name, taken from -class or from makeClassName. A failure on one file is reported on standard
 * error and the loop moves on to the next file, while a usage error ends the process with status
 * 2.
 */
package com.welromex;

import com.welromex.codegen.QueryCompiler;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.trans.XPathException;

/**
* Class to compile an XQuery expression into Java source code using Saxon-SA.
*/

public class CompileQuery {

    public static void main (String args[]) throws Exception {
        new CompileQuery().run(args);

    }

    /**
     * Built at the start of run, because both -t and help read the product title from it.
     */
    Configuration config = null;
    /**
     * Option values set by run, where null or false means the option was not given.
     */
    String packageName = null;
    String className = null;
    String queryFile = null;
    String javaDir = "";
    String superClassName = null;
    boolean servlet = false;
    boolean info = false;
    boolean schemaAware = false;
    boolean explain = false;

    public void run(String args[]) throws Exception {
        config = new SchemaAwareConfiguration();
        int firstFileName = -1;
        for (int i=0; i<args.length; i++) {
            if (args[i].equals("-package")) {
                // Each option that takes a value checks that another argument follows it.
                // args[++i] then consumes that value, so the loop never reads it as an option.
                if (i+1 == args.length) {
                    quit("No package name follows -package");
                }
                packageName = args[++i];
            } else if (args[i].equals("-class")) {
                if (i+1 == args.length) {
                    quit("No class name follows -class");
                }
                className = args[++i];
            } else if (args[i].equals("-jdir")) {
                if (i+1 == args.length) {
                    quit("No directory name follows -jdir");
                }
                javaDir = args[++i];
            } else if (args[i].equals("-e")) {
                explain = true;
            } else if (args[i].equals("-servlet")) {
                servlet = true;
            } else if (args[i].equals("-superclass")) {
                if (i+1 == args.length) {
                    quit("No class name follows -superclass");
                }
                superClassName = args[++i];
            } else if (args[i].equals("-t")) {
                // -t prints version details right away and also turns on the "Compiling" and
                // "Generated" messages for each file.
                System.err.println(config.getProductTitle());
                System.err.println(Configuration.getPlatform().getPlatformVersion());
                info = true;
            } else if (args[i].equals("-sa")) {
                schemaAware = true;
            } else if (args[i].equals("-?")) {
                // After the usage text, scanning stops without recording a file index, so the run
                // then quits because no query was supplied.
                help();
                break;
            } else if (!args[i].startsWith("-")) {
                // Options are only recognised before the first file name, so anything after this
                // point is read as a query file, even if it starts with a dash.
                firstFileName = i;
                break;
            } else {
                quit("Unrecognized option " + args[i]);
            }
        }

        if (firstFileName == -1) {
            quit("No input queries supplied");
        }

        // -class names a single class, so exactly one query file may follow the options
        if (className != null && firstFileName != args.length-1) {
            quit("-class specified with more than one query");
        }

        QueryCompiler compiler = new QueryCompiler(config);
        compiler.setOutputDirectory(new File(javaDir));
        compiler.setExplain(explain);
        compiler.setServletMode(servlet);
        compiler.setSuperClassName(superClassName);

        for (int i=firstFileName; i<args.length; i++) {
            File file = new File(args[i]);

            // A per-file base URI lets relative references inside the query resolve against that
            // query file's own location.
            compiler.setBaseURI(file.toURI().toString());

            // The -class name can only apply to the first file, and the earlier check guarantees
            // that file is the only one. An example: "my-query.xq" with no -class yields
            // "MyQuery".
            String name = (i==firstFileName && className!=null ? className : makeClassName(file));
            // With -package com.acme and the file a.xq, the class name becomes "com.acme.A".
            if (packageName != null) {
            	name = packageName + "." + name;
            }
            compiler.setClassName(name);
            compiler.setOutputDirectory(new File(javaDir));
            try {
                if (info) {
                    System.err.println("Compiling " + file.getAbsolutePath());
                }
                File javaFile = compiler.compileQueryToJava(new FileInputStream(file), null);
                if (info) {
                    System.err.println("Generated " + javaFile.getAbsolutePath());
                }
            } catch (IOException err) {
                err.printStackTrace();
            } catch (XPathException err) {
                // Errors already reported by the compiler are not printed a second time, but the
                // failure line is still written for every XPathException.
                if (!err.hasBeenReported()) {
                    System.err.println(err.getMessage());
                }
                System.err.println("Query compilation failed");
            } catch (UnsupportedOperationException err) {
                System.err.println("Cannot compile this query: " + err.getMessage());
            }
        }
    }

    /**
     * System.exit never returns, so callers need no return statement after calling quit.
     */
    private void quit(String message) {
        System.err.println(message);
        System.exit(2);
    }

    private void help() {
        System.err.println(config.getProductTitle());
        System.err.println("Usage: com.welromex.CompileQuery [options] query-file...");
        System.err.println("Options: ");
        System.err.println("  -package packagename   Name of target package");
        System.err.println("  -class classname       Name of target class within package");
        System.err.println("  -jdir directory        Directory containing target package");
        System.err.println("  -e                     Explain optimized query expression");
        System.err.println("  -sa                    Query is schema-aware");
        System.err.println("  -servlet               Compile as servlet");
        System.err.println("  -superclass classname  Qualified name of user-supplied superclass");
        System.err.println("  -t                     Provide progress messages");
    }

    /**
     * Derive a camel-case Java class name from the file name, up to its first dot
     */
    private String makeClassName(File file) {
        String s = file.getName();
        // Only text before the first dot is kept, but a dot at position 0 is ignored. So "q.v2.xq"
        // gives "q", while ".hidden" keeps the dot, which is then dropped as a separator.
        int dot = s.indexOf('.');
        if (dot>0) {
            s = s.substring(0, dot);
        }
        FastStringBuffer sb = new FastStringBuffer(s.length());
        boolean upper = true;
        for (int p=0; p<s.length(); p++) {
            char c = s.charAt(p);
            if (Character.isJavaIdentifierPart(c)) {
                // A leading character that is legal inside an identifier but not at its start gets
                // a "_" prefix. For example, "1st" becomes "_1St": the digit leaves upper set to
                // true, so the 's' is capitalised.
                if (p == 0 && !Character.isJavaIdentifierStart(c)) {
                    sb.append("_");
                }
                // Letters are normalised to camel case. The first letter of each word keeps or
                // gains upper case and the rest are lowered, so "ABC" becomes "Abc".
                if (Character.isUpperCase(c)) {
                    sb.append((upper ? c : Character.toLowerCase(c)));
                    upper = false;
                } else if (Character.isLowerCase(c)) {
                    sb.append((upper ? Character.toUpperCase(c) : c));
                    upper = false;
                } else {
                    sb.append(c);
                }
            } else {
                // Characters not allowed in identifiers are dropped and the next letter starts a
                // new word. For example, "sales_by-region" becomes "Sales_byRegion", since '_' is
                // an identifier part and does not start a new word.
                upper = true;
            }
        }
        return sb.toString();
    }

}
