/*
 * Turns query text into a Java source file. compileQueryToJava reads the stream, has Saxon's query
 * parser build the body expression and optionally prints its explanation to standard error.
 * generateJava then wraps the code from a new CompilerService in a class, and the result is
 * written under the package's directory. All setters must be called before compileQueryToJava,
 * because the class name, superclass, base URI and servlet mode are read during generation. A new
 * CompilerService is made for every call, so generated local numbers restart at 0 for each query.
 */
package com.welromex.codegen;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.trace.ExpressionPresenter;
import net.sf.saxon.trans.XPathException;

/**
 * Compiles an XQuery to a Java source file: a subclass of deploy/CompiledUserQuery (or of the
 * class named by setSuperClassName) whose process() method is the generated code of the query body;
 * in servlet mode, a servlet that runs that class, as NameQuery beside it, on GET.
 */
public class QueryCompiler {

    private Configuration config;
    /**
     * An empty path, made absolute in compileQueryToJava, resolves to the current working
     * directory.
     */
    private File outputDirectory = new File("");
    private boolean explain = false;
    private boolean servletMode = false;
    private String superClassName = null;
    private String baseURI = null;
    /**
     * A name with no dot gives a class in the default package.
     */
    private String className = "Query";

    /** The imports of a generated class */
    private static final String[] imports = {"com.welromex.deploy.*", "com.welromex.extra.IndexedValue",
        "net.sf.saxon.Configuration", "net.sf.saxon.event.SequenceReceiver", "net.sf.saxon.expr.*",
        "net.sf.saxon.functions.*", "net.sf.saxon.java.JRegularExpression", "net.sf.saxon.om.*",
        "net.sf.saxon.pattern.*", "net.sf.saxon.regex.RegularExpression", "net.sf.saxon.sort.*",
        "net.sf.saxon.trans.XPathException", "net.sf.saxon.type.*", "net.sf.saxon.value.*"};

    public QueryCompiler(Configuration config) {
        this.config = config;
    }

    /**
     * Set the directory that holds the target package's directories
     */
    public void setOutputDirectory(File dir) {
        outputDirectory = dir;
    }

    public void setExplain(boolean explain) {
        this.explain = explain;
    }

    /**
     * Generate a servlet (javax.servlet API) whose doGet writes the query's serialized result
     */
    public void setServletMode(boolean servlet) {
        servletMode = servlet;
    }

    /**
     * Set the qualified name of the superclass; null means com.welromex.deploy.CompiledUserQuery
     */
    public void setSuperClassName(String name) {
        superClassName = name;
    }

    public void setBaseURI(String uri) {
        baseURI = uri;
    }

    /**
     * Set the qualified name of the class to be generated
     */
    public void setClassName(String name) {
        className = name;
    }

    /**
     * Compile a query to a Java source file in the output directory, under its package's directory
     * @param query the query text
     * @param encoding the encoding of the query text; null means UTF-8
     * @return the Java file written
     */
    public File compileQueryToJava(InputStream query, String encoding) throws IOException, XPathException {
        // A null encoding is read as UTF-8. The output file is always written in UTF-8, whatever
        // the input encoding.
        String text = readQuery(query, encoding == null ? "UTF-8" : encoding);
        Expression body = compileQuery(text);
        if (explain) {
            ExpressionPresenter presenter = new ExpressionPresenter();
            body.explain(presenter);
            System.err.println(presenter);
        }
        String java = generateJava(body);
        // Splits the qualified name at the last dot, so a.b.Q gives directory a/b and file Q.java.
        // With no dot, dot is -1, the substring starts at 0, and the file goes straight into the
        // output directory.
        int dot = className.lastIndexOf('.');
        File dir = outputDirectory.getAbsoluteFile();
        if (dot > 0) {
            dir = new File(dir, className.substring(0, dot).replace('.', File.separatorChar));
        }
        // The result of mkdirs is not checked. If the directory is still missing, opening the
        // FileOutputStream throws.
        dir.mkdirs();
        File file = new File(dir, className.substring(dot + 1) + ".java");
        Writer out = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
        // The finally block closes the writer even if write throws, which flushes what the
        // OutputStreamWriter has buffered.
        try {
            out.write(java);
        } finally {
            out.close();
        }
        return file;
    }

    private String readQuery(InputStream in, String encoding) throws IOException {
        Reader reader = new InputStreamReader(in, encoding);
        StringBuffer sb = new StringBuffer(2048);
        char[] buffer = new char[4096];
        try {
            while (true) {
                int n = reader.read(buffer);
                // read returns -1 at the end of the stream. Any other count is appended as read.
                if (n < 0) {
                    break;
                }
                sb.append(buffer, 0, n);
            }
        } finally {
            reader.close();
        }
        return sb.toString();
    }

    /**
     * Parse, check and optimize the query, giving the expression of its body
     */
    protected Expression compileQuery(String queryText) throws XPathException {
        // Syntax and static errors reach the caller of compileQueryToJava as XPathException.
        return config.newQueryParser(false).parseQuery(queryText, baseURI, config);
    }

    /**
     * Generate the source of the Java class for a query body
     */
    public String generateJava(Expression body) {
        CompilerService compiler = new CompilerService(config);
        // The body is compiled before the wrapper is built, because its code length sizes the
        // buffer and its text goes inside process(). Push mode makes the body write to out.
        compiler.compilePush(body);
        int dot = className.lastIndexOf('.');
        String simpleName = className.substring(dot + 1);
        // In servlet mode the query class gets a Query suffix and is package-private, which leaves
        // the public name, and so the file name, to the servlet. For example, a.b.Q gives a class
        // QQuery and a public servlet Q, both in Q.java.
        String queryName = (servletMode ? simpleName + "Query" : simpleName);
        StringBuffer sb = new StringBuffer(compiler.getCode().length() + 2048);
        if (dot > 0) {
            sb.append("package ").append(className.substring(0, dot)).append(";\n\n");
        }
        for (int i=0; i<imports.length; i++) {
            sb.append("import ").append(imports[i]).append(";\n");
        }
        // A null base URI leaves the doc comment with only its leading words.
        sb.append("\n/**\n * Generated from the query ").append(baseURI == null ? "" : baseURI).append("\n */\n");
        sb.append(servletMode ? "class " : "public class ").append(queryName).append(" extends ")
          .append(superClassName == null ? "com.welromex.deploy.CompiledUserQuery" : superClassName).append(" {\n\n");
        // main depends on the superclass providing mainCommand. The three empty methods give the
        // query no external variables, globals or schemas.
        sb.append("    public static void main(String[] args) throws Exception {\n");
        sb.append("        new ").append(queryName).append("().mainCommand(args);\n    }\n\n");
        sb.append("    public void setExternalVariable(String name, ValueRepresentation value) {\n    }\n\n");
        sb.append("    public void initializeGlobals(XPathContext context) throws XPathException {\n    }\n\n");
        sb.append("    public void importSchemata(Configuration config) throws SchemaException {\n    }\n\n");
        sb.append("    public void process(final XPathContext context) throws XPathException {\n");
        // The context is cast to XPathContextMajor to get its receiver. The local is named out to
        // match CompilerService.getOutputterVariableName.
        sb.append("        final SequenceReceiver out = (SequenceReceiver)((XPathContextMajor)context).getReceiver();\n");
        // These lines already carry two levels of indentation from CompilerService's starting
        // depth, so they line up inside process().
        sb.append(compiler.getCode());
        sb.append("    }\n}\n");
        if (servletMode) {
            sb.append("\npublic class ").append(simpleName).append(" extends javax.servlet.http.HttpServlet {\n\n");
            // One configuration is built per servlet instance and shared by all requests. Each GET
            // creates a new query object.
            sb.append("    private final Configuration config = new com.welromex.validate.SchemaAwareConfiguration();\n\n");
            sb.append("    protected void doGet(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)\n");
            sb.append("            throws javax.servlet.ServletException, java.io.IOException {\n");
            sb.append("        CompiledUserQuery query = new ").append(queryName).append("();\n");
            sb.append("        query.setConfiguration(config);\n");
            sb.append("        response.setContentType(\"application/xml\");\n");
            sb.append("        try {\n");
            // The second argument to run is passed as null. An XPathException from the query is
            // wrapped in a ServletException and rethrown to the container.
            sb.append("            query.run(new javax.xml.transform.stream.StreamResult(response.getOutputStream()), null);\n");
            sb.append("        } catch (XPathException err) {\n");
            sb.append("            throw new javax.servlet.ServletException(err);\n");
            sb.append("        }\n    }\n}\n");
        }
        return sb.toString();
    }

}
