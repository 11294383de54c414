package com.welromex.deploy;

import com.welromex.schema.SchemaCompiler;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.Version;
import net.sf.saxon.event.SaxonOutputKeys;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.om.Validation;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.trace.TraceListener;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.DateTimeValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.xml.sax.InputSource;

/**
 * Base class for a query compiled to Java. Subclasses supply the external-variable binding, global
 * initialization, schema import and the query body. setConfiguration must be called before run,
 * which relies on config and exec.
 */
public abstract class CompiledUserQuery {

    protected Configuration config;
    protected Executable exec;
    protected DynamicQueryContext dqc;
    protected NamePool namePool;
    protected TypeHierarchy th;

    /**
    * Bind the configuration and create a new Executable for the query
    */

    public void setConfiguration(Configuration config) {
        this.config = config;
        namePool = config.getNamePool();
        // A fresh Executable is made on every call, so anything attached to the previous one is
        // dropped. Call this before setting the dynamic context.
        exec = new Executable(config);
        exec.setKeyManager(new KeyManager(config));
        exec.setHostLanguage(Configuration.XQUERY);
        th = config.getTypeHierarchy();
    }

    public abstract void setExternalVariable(String name, ValueRepresentation value);

    /**
    * Set the dynamic context for evaluating the query, binding each of its parameters
    * as an external variable
    */

    public void setDynamicContext(DynamicQueryContext context) {
        // Parameters are keyed by Clark name. HashMap order is unspecified, so setExternalVariable
        // must not depend on the order of binding.
        dqc = context;
        HashMap externalVariables = context.getParameters();
        Iterator iter = externalVariables.keySet().iterator();
        while (iter.hasNext()) {
            String clarkName = (String)iter.next();
            ValueRepresentation value = (ValueRepresentation)externalVariables.get(clarkName);
            setExternalVariable(clarkName, value);
        }
    }

    /**
    * Execute the query, sending output to a specified result.
    * @param result the destination for the query output
    * @param outputProperties Serialization parameters to override any specified in the result
    * @throws XPathException
    */

    public void run(Result result, Properties outputProperties) throws XPathException {


        // With no dynamic context set, an empty one is built from config, so the configuration
        // must already be bound.
        DynamicQueryContext env = dqc;
        if (dqc==null) {
            env = new DynamicQueryContext(config);
        }
        Controller controller = newController();

        // Initialize the controller. This sets any parameters in the dynamic context.
        initializeController(env, controller);

        // Set up the serialization properties as a combination of the properties
        // held by the controller and the properties supplied by the caller
        Properties baseProperties = controller.getOutputProperties();
        // Each caller property is checked on its own. An invalid one is removed from the caller's
        // Properties object and reported as a warning instead of failing the run. Valid ones
        // override the controller's values.
        if (outputProperties != null) {
            Enumeration iter = outputProperties.propertyNames();
            while (iter.hasMoreElements()) {
                String key = (String)iter.nextElement();
                String value = outputProperties.getProperty(key);
                try {
                    SaxonOutputKeys.checkOutputProperty(key, value, config.getNameChecker());
                    baseProperties.setProperty(key, value);
                } catch (XPathException dynamicError) {
                    try {
                        outputProperties.remove(key);
                        controller.getErrorListener().warning(dynamicError);
                    } catch (TransformerException exception) {
                        throw XPathException.makeXPathException(exception);
                    }
                }
            }
        }
        // If neither the compiled query nor the caller chose a method, output is serialized as
        // XML.
        if (baseProperties.getProperty(OutputKeys.METHOD)==null) {
            baseProperties.setProperty(OutputKeys.METHOD, "xml");
        }

        // create an initial context
        Item contextItem = env.getContextItem();

        // Global parameters are defined from the controller's parameter set before the evaluation
        // context is created.
        controller.defineGlobalParameters();

        XPathContextMajor context = controller.newXPathContext();

        // The iterator is advanced once so that the context item is its current item, at position
        // 1.
        if (contextItem!=null) {
            SequenceIterator single = SingletonIterator.makeIterator(contextItem);
            context.setCurrentIterator(single);
            single.next();
            controller.setInitialContextItem(contextItem);
        }

        // set up tracing
        TraceListener tracer = config.makeTraceListener();
        // Globals are pre-evaluated only when a trace listener is configured, before the tracer is
        // opened.
        if (tracer != null) {
            controller.preEvaluateGlobals(context);
            tracer.open();
        }

        // open the principal result document and set up the push pipeline
        context.openStackFrame(getStackFrameMap());
        // This is recorded before the output is opened. If the caller gave a StreamResult without
        // a stream, any stream found on it afterwards was opened here and is closed here. A stream
        // the caller supplied is left open.
        boolean mustClose = result instanceof StreamResult &&
                ((StreamResult)result).getOutputStream()==null;

        context.changeOutputDestination(baseProperties, result, true, Configuration.XQUERY,
                Validation.PRESERVE, null);
        // The receiver is opened before global initialization, so output from any stage goes to
        // the same destination.
        context.getReceiver().open();

        // evaluate the query
        try {
            initializeGlobals(context);
            process(context);
        } catch (XPathException err) {
            // The error goes to the error listener and is then rethrown to the caller, after a
            // stream opened here is closed.
            controller.reportFatalError(err);
            if (mustClose && ((StreamResult)result).getOutputStream() != null) {
                try {
                    ((StreamResult)result).getOutputStream().close();
                } catch (IOException e) {
                    // the query's error is the one reported
                }
            }
            throw err;
        }
        if (tracer != null) {
            tracer.close();
        }

        // close the result document
        context.getReceiver().close();
        if (mustClose) {
            // if we opened the output stream, close it
            OutputStream os = ((StreamResult)result).getOutputStream();
            if (os!=null) {
                try {
                    os.close();
                } catch (IOException err) {
                    throw new XPathException(err);
                }
            }
        }
    }

    /**
     * Each run gets its own Controller sharing the one Executable. The bindery must be initialized
     * from the Executable before any global is bound.
     */
    private Controller newController() {
        Controller controller = new Controller(config);
        controller.setExecutable(exec);
        exec.initializeBindery(controller.getBindery());
        return controller;
    }


    /**
     * Initialize the controller. This sets any parameters defined in the dynamic context.
     */

    private void initializeController(DynamicQueryContext env, Controller controller) {
        // Parameters are bound on the controller as well as through setExternalVariable.
        HashMap parameters = env.getParameters();
        if (parameters != null) {
            Iterator iter = parameters.keySet().iterator();
            while (iter.hasNext()) {
                String paramName = (String)iter.next();
                Object paramValue = parameters.get(paramName);
                controller.setParameter(paramName, paramValue);
            }
        }

        controller.setURIResolver(env.getURIResolver());
        controller.setErrorListener(env.getErrorListener());

        // Only when a date/time is supplied does the controller's current date/time get fixed to
        // it.
        DateTimeValue currentDateTime = env.getCurrentDateTime();
        if (currentDateTime != null) {
            try {
                controller.setCurrentDateTime(currentDateTime);
            } catch (XPathException e) {
                // Cannot happen, we're passing a valid date/time
                throw new AssertionError(e);
            }
        }
    }


    /**
     * Get the configuration object associated with the query
     * @return the Configuration
     */

    public Configuration getConfiguration() {
        return config;
    }

    /**
     * Get the Executable object that contains details of the executable query (or stylesheet)
     * @return the Executable
     */

    public Executable getExecutable() {
        return exec;
    }



    /**
     * Initialize global variables. Will generally be implemented as a compiled method
     * @param context the dynamic context for the main thread of evaluation
     * @throws XPathException
     */
    public abstract void initializeGlobals(XPathContext context) throws XPathException;


    /**
     * Import all schemas listed in the query/stylesheet
     * @param config the configuration to be used
     * @throws SchemaException
     */
    public abstract void importSchemata(Configuration config) throws SchemaException;


    /**
    * Generate a stack frame. May be overridden in subclasses.
    */

    protected SlotManager getStackFrameMap() {
        // The main body uses a frame with no variable slots. Subclasses that need local slots
        // override this.
        SlotManager map = config.makeSlotManager();
        map.setNumberOfVariables(0);
        return map;
    }

    /**
     * Process and run to completion
     * @param context the dynamic context for the main thread of evaluation
     * @throws XPathException
     */

    public abstract void process(XPathContext context) throws XPathException;



    /**
    * Report dynamic type errors
    */

    protected void typeError(String message, String code, XPathContext context) throws XPathException {
        // This always throws and never returns normally, so callers can treat it as the end of a
        // path.
        XPathException de = new XPathException(message);
        de.setErrorCode(code);
        de.setIsTypeError(true);
        de.setXPathContext(context);
        throw de;
    }

    /**
    * Report dynamic errors
    */

    protected void dynamicError(String message, String code, XPathContext context) throws XPathException {
        // Same as typeError: this always throws.
        XPathException de = new XPathException(message);
        de.setErrorCode(code);
        de.setXPathContext(context);
        throw de;
    }


    /**
    * Test that an item is in fact a node
    */

    protected NodeInfo getContextNode(Item item) throws XPathException {
        // A null item gives XPDY0002 and a non-node gives XPTY0020. Both are flagged as type
        // errors.
        if (item instanceof NodeInfo) {
            return (NodeInfo)item;
        } else {
            XPathException err;
            if (item==null) {
                err = new XPathException("The context item for an axis step is undefined");
                err.setErrorCode("XPDY0002");
            } else {
                err = new XPathException("The context item for an axis step is not a node");
                err.setErrorCode("XPTY0020");
            }
            err.setIsTypeError(true);
            throw err;
        }
    }


    /**
    * Compare the contents of two sequences using a supplied comparer.
    * @param iter1 the first sequence to be compared
    * @param iter2 the second sequence to be compared
    * @param comparer the comparer to be used
    * @param context the XPath evaluation context
    * @return true if any value in one sequence compares to some value in the other sequence.
    */

    protected boolean generalCompare(SequenceIterator iter1, SequenceIterator iter2,
                                     SimpleAtomicComparer comparer, XPathContext context)
    throws XPathException {

        try {
            // The second sequence is read into memory once, because it is rescanned for every item
            // of the first. If it is empty, the result is false without reading the first.
            Value seq2 = (Value)SequenceExtent.makeSequenceExtent(iter2);
            if (seq2.getLength() == 0) {
                return false;
            }

            while (true) {
                // Both sequences must already be atomized; items are cast to AtomicValue.
                AtomicValue s1 = (AtomicValue)iter1.next();
                if (s1 == null) {
                    return false;
                }
                SequenceIterator e2 = seq2.iterate();
                while (true) {
                    AtomicValue s2 = (AtomicValue)e2.next();
                    if (s2 == null) {
                        break;
                    }
                    AtomicValue v1 = s1;
                    AtomicValue v2 = s2;
                    // conversion rules are the same as for value comparisons
                    if (s2 instanceof UntypedAtomicValue) {
                        if (s1 instanceof NumericValue) {
                            v2 = s2.convert(BuiltInAtomicType.DOUBLE, true, context).asAtomic();
                        } else if (s1 instanceof UntypedAtomicValue) {
                            // no conversion
                        } else {
                            v2 = s2.convert(s1.getPrimitiveType(), true, context).asAtomic();
                        }
                    } else if (s1 instanceof UntypedAtomicValue) {
                        if (s2 instanceof NumericValue) {
                            v1 = s1.convert(BuiltInAtomicType.DOUBLE, true, context).asAtomic();
                        } else {
                            v1 = s1.convert(s2.getPrimitiveType(), true, context).asAtomic();
                        }
                    }
                    // The comparison is existential: the first matching pair ends the scan with
                    // true.
                    if (comparer.compare(v1, v2)) {
                        return true;
                    }

                }
            }

        } catch (XPathException e) {
            // we have to catch any exception thrown, because it often doesn't have
            // a dynamic context
            e.maybeSetContext(context);
            throw e;
        }
    }


    /**
    * Main command line interface, used to run the compiled query.
    * @param args Command line arguments
    * @throws java.lang.Exception
    */

    public void mainCommand(String[] args) throws Exception {

        boolean timing = false;
        String sourceDoc = null;
        String outputFile = null;
        List schemaFileNames = new ArrayList();
        int validation = Validation.STRIP;
        String xsdVersion = "1.0";
        boolean useURLs = true;

        SchemaAwareConfiguration config = new SchemaAwareConfiguration();
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        Properties props = new Properties();
        // These are default serialization properties. A "!name=value" argument overrides them.
        props.setProperty("method", "xml");
        props.setProperty("indent", "yes");
        props.setProperty("omit-xml-declaration", "yes");
        int repeat = 1;

        for (int i=0; i<args.length; i++) {
            String arg = args[i];
            if (arg.charAt(0) == '-') {
                String keyword = arg.substring(1);
                String value = "";
                // In "-name:value", "-o:out.xml" gives keyword "o" and value "out.xml". Without a
                // colon, as in "-t", the value is "".
                int colon = arg.indexOf(':');
                if (colon > 0) {
                    keyword = arg.substring(1, colon);
                    if (colon==(arg.length()-1)) {
                        value = "";
                    } else {
                        value = arg.substring(colon+1);
                    }
                }
                if (keyword.equals("t")) {
                    timing = true;                  // -t
                } else if (keyword.equals("s")) {
                    sourceDoc = value;              // -s
                } else if (keyword.equals("o")) {
                    outputFile = value;             // -o
                } else if (keyword.equals("repeat")) {
                    // "-repeat" turns timing on. A non-numeric value throws NumberFormatException.
                    repeat = Integer.parseInt(value);
                    timing = true;                  // -repeat
                } else if (keyword.equals("val")) {
                    // Only "strict" and "lax" are accepted. Anything else is reported and
                    // validation stays unchanged.
                    if (value==null || "strict".equals(value)) {
                        validation = Validation.STRICT;
                    } else if ("lax".equals(value)) {
                        validation = Validation.LAX;
                    } else {
                        System.err.println("Unrecognized parameter " + args[i]);
                    }
                } else if ("xsd".equals(keyword)) {
                    // "-xsd:a.xsd;b.xsd" yields two schema names. Empty tokens between semicolons
                    // are skipped.
                    StringTokenizer tokenizer = new StringTokenizer(value, ";");
                    while (tokenizer.hasMoreTokens()) {
                        schemaFileNames.add(tokenizer.nextToken());
                    }                               // -xsd:file1;file2;...
                } else if ("xsdversion".equals(keyword)) {
                    xsdVersion = value;             // -xsdversion
                }
            } else {
                // if no "-" then it is a keyword=value pair
                int eq = args[i].indexOf('=');
                // eq > 0 rejects arguments that start with "=".
                if (eq > 0) {
                    String keyword = args[i].substring(0, eq);
                    String value = args[i].substring(eq+1);
                    // The document is parsed immediately with the validation mode in force at this
                    // point, so "-val" must come earlier on the command line. "+=x" has no name
                    // after the prefix and falls through to a plain parameter.
                    if (keyword.charAt(0) == '+' && eq > 1) {
                        keyword = keyword.substring(1);
                        Source source = new StreamSource(value);
                        if (validation != Validation.STRIP) {
                            source = AugmentedSource.makeAugmentedSource(source);
                            ((AugmentedSource)source).setSchemaValidationMode(validation);
                        }
                        dqc.setParameter(keyword, config.buildDocument(source));          // +name=file
                    } else if (keyword.charAt(0) == '!' && eq > 1) {
                        keyword = keyword.substring(1);
                        props.setProperty(keyword, value);     // !name=value
                    } else {
                        // Plain values are passed as xs:untypedAtomic, so the query's declared
                        // type decides how they are converted.
                        dqc.setParameter(keyword, new UntypedAtomicValue(value));  // name=value
                    }
                } else {
                    System.err.println("Unrecognized parameter " + args[i]);
                }
            }
        }

        long startTime = System.currentTimeMillis();

        if (timing) {
            System.err.println("Running Saxon compiled query");
            System.err.println(Version.getProductTitle());
        }

        // load and compile any schema documents specified
        Iterator xsdi = schemaFileNames.iterator();
        while (xsdi.hasNext()) {
            String schemaFileName = (String)xsdi.next();
            Source schemaSource;
            // Every schema name goes through the configuration's URIResolver, falling back to the
            // system resolver when it returns null.
            if (useURLs || schemaFileName.startsWith("http:") || schemaFileName.startsWith("file:")) {
                schemaSource = config.getURIResolver().resolve(schemaFileName, null);
                if (schemaSource == null) {
                    schemaSource = config.getSystemURIResolver().resolve(schemaFileName, null);
                }
            } else if (schemaFileName.equals("-")) {
                if (Configuration.getPlatform().isJava()) {
                    schemaSource = new SAXSource(config.getStyleParser(), new InputSource(System.in));
                } else {
                    schemaSource = new StreamSource(System.in);
                }
            } else {
                File schemaFile = new File(schemaFileName);
                if (!schemaFile.exists()) {
                    System.err.println("Schema file " + schemaFile + " does not exist");
                    System.exit(2);
                }
                if (Configuration.getPlatform().isJava()) {
                    InputSource eis = new InputSource(schemaFile.toURI().toString());
                    schemaSource = new SAXSource(config.getStyleParser(), eis);
                } else {
                    schemaSource = new StreamSource(schemaFile.toURI().toString());
                }
            }
            if (schemaSource == null){
                System.err.println("URIResolver for schema file must return a Source");
                System.exit(2);
            }
            // Each schema document gets its own compiler. Only the exact string "1.1" selects XSD
            // 1.1; anything else means 1.0.
            SchemaCompiler compiler = config.newSchemaCompiler();
            compiler.setLanguageVersion(("1.1".equals(xsdVersion)? Configuration.XSD11 : Configuration.XSD10));
            SchemaDocument schemadoc = SchemaReader.read(
                    schemaSource, compiler,
                    config.makePipelineConfiguration(), null);
            compiler.validate(schemadoc);
        }

        // The source is built after the schemas are loaded, so validation can use them.
        if (sourceDoc != null) {
            Source source = new StreamSource(sourceDoc);
            if (validation != Validation.STRIP) {
                source = AugmentedSource.makeAugmentedSource(source);
                ((AugmentedSource)source).setSchemaValidationMode(validation);
            }
            DocumentInfo doc = config.buildDocument(source);
            dqc.setContextItem(doc);
            if (timing) {
                long time = System.currentTimeMillis();
                System.err.println("Source document loaded in " + (time - startTime) + "ms");
            }
        }

        // bind the context and run the query

        setConfiguration(config);
        setDynamicContext(dqc);

        if (timing) {
            startTime = System.currentTimeMillis();
        }
        // Query schemas are imported after the command-line schemas and the source document.
        importSchemata(config);
        if (timing) {
            long time = System.currentTimeMillis();
            System.err.println("Schema import time: " + (time - startTime) + "ms");
            startTime = time;
        }
        long totalTime = 0;
        // "-repeat:100" means run until total time exceeds 30000ms with more than five runs done,
        // then print the average. Below 100, each run's time is printed instead.
        if (repeat==100) {
            repeat = Integer.MAX_VALUE;
        }
        int i=0;
        while (i<repeat) {
            OutputStream os = System.out;
            // The output file is reopened each iteration, so each run overwrites the last.
            // System.out is never closed here.
            if (outputFile != null) {
                os = new FileOutputStream(outputFile);
            }
            try {
                run(new StreamResult(os), props);
            } finally {
                if (outputFile != null) {
                    os.close();
                }
            }
            if (timing) {
                long time = System.currentTimeMillis();
                totalTime += (time - startTime);
                if (repeat < 100) {
                    System.err.println("Query execution time: " + (time - startTime) + "ms");
                } else if (totalTime > 30000 && i>4) {
                    i++;
                    break;
                }
                startTime = time;
            }
            i++;
        }
        // A repeat of 100 or more only comes from "-repeat", which also turns timing on, so
        // totalTime has been accumulated.
        if (repeat >= 100) {
            System.err.println("Average query execution time (" + i + " runs): " + ((double)totalTime)/i + "ms");
        }

    }

}
