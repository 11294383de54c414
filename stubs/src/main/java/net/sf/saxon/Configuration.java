/* Part of the engine stand-in: the settings of a processing run and the hooks a schema-aware subclass overrides. */
package net.sf.saxon;

import java.io.BufferedReader;
import java.net.URI;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.SerializerFactory;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.SlotManager;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NameChecker;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trace.TraceListener;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.LinkedTreeBuilder;
import net.sf.saxon.type.BuiltInType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.type.ValidationException;

/**
 * The settings shared by processing runs. This base class is not schema-aware: its schema hooks
 * return nothing or refuse, and a schema-aware subclass overrides them.
 */
public class Configuration {

    public static final int XSLT = 50;
    public static final int XQUERY = 51;
    public static final int XML_SCHEMA = 52;
    public static final int XSD10 = 10;
    public static final int XSD11 = 11;

    public Optimizer optimizer;
    public VendorFunctionLibrary vendorFunctionLibrary;
    public int xsdlVersion = XSD10;

    private NamePool namePool = NamePool.getDefaultNamePool();
    private TypeHierarchy typeHierarchy;
    private ErrorListener errorListener = new StandardErrorListener();
    private URIResolver uriResolver;
    private URIResolver systemURIResolver = new StandardURIResolver();
    private SchemaURIResolver schemaURIResolver;
    private SerializerFactory serializerFactory = new SerializerFactory();
    private String sourceParserClass;
    private HashMap properties = new HashMap();
    private int hostLanguage = XSLT;
    private boolean timing = false;
    private boolean xIncludeAware = false;
    private int xmlVersion = 10;
    private int schemaValidationMode = 4;
    private boolean validationWarnings = false;
    private int stripsWhiteSpace = 1;
    private int treeModel = 1;
    private boolean lineNumbering = false;
    private boolean multiThreading = false;

    public Configuration() {
    }

    /**
     * Make a new Configuration holding the same settings.
     */
    public Configuration copy() {
        Configuration c = new Configuration();
        copyTo(c);
        return c;
    }

    /**
     * Copy the settings of this Configuration into another.
     */
    protected void copyTo(Configuration c) {
        c.optimizer = optimizer;
        c.vendorFunctionLibrary = vendorFunctionLibrary;
        c.xsdlVersion = xsdlVersion;
        c.namePool = namePool;
        c.typeHierarchy = null;
        c.errorListener = errorListener;
        c.uriResolver = uriResolver;
        c.systemURIResolver = systemURIResolver;
        c.schemaURIResolver = schemaURIResolver;
        c.serializerFactory = serializerFactory;
        c.sourceParserClass = sourceParserClass;
        c.properties = new HashMap(properties);
        c.hostLanguage = hostLanguage;
        c.timing = timing;
        c.xIncludeAware = xIncludeAware;
        c.xmlVersion = xmlVersion;
        c.schemaValidationMode = schemaValidationMode;
        c.validationWarnings = validationWarnings;
        c.stripsWhiteSpace = stripsWhiteSpace;
        c.treeModel = treeModel;
        c.lineNumbering = lineNumbering;
        c.multiThreading = multiThreading;
    }

    public static Platform getPlatform() {
        return Platform.THE_INSTANCE;
    }

    public String getProductTitle() {
        return Version.getProductTitle() + getPlatform().getPlatformSuffix();
    }

    // ---------------- settings ----------------

    /**
     * Set the host language: 50 XSLT, 51 XQuery, 52 schema validation.
     */
    public void setHostLanguage(int hostLanguage) {
        this.hostLanguage = hostLanguage;
    }

    public int getHostLanguage() {
        return hostLanguage;
    }

    public void setTiming(boolean timing) {
        this.timing = timing;
    }

    public void setSourceParserClass(String sourceParserClass) {
        this.sourceParserClass = sourceParserClass;
    }

    /**
     * Get a parser for source documents: the class set by setSourceParserClass, else the JDK's
     * namespace-aware SAX parser.
     */
    public org.xml.sax.XMLReader getSourceParser() throws TransformerFactoryConfigurationError {
        return makeParser(sourceParserClass);
    }

    /**
     * Get a parser for stylesheets and schema documents: the JDK's namespace-aware SAX parser.
     */
    public org.xml.sax.XMLReader getStyleParser() throws TransformerFactoryConfigurationError {
        return makeParser(null);
    }

    private org.xml.sax.XMLReader makeParser(String className) {
        try {
            if (className != null) {
                return (org.xml.sax.XMLReader)Class.forName(className).newInstance();
            }
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(true);
            if (xIncludeAware) {
                factory.setXIncludeAware(true);
            }
            return factory.newSAXParser().getXMLReader();
        } catch (Exception e) {
            throw new TransformerFactoryConfigurationError(e, "Cannot create the XML parser: " + e.getMessage());
        }
    }

    public void setXIncludeAware(boolean state) {
        xIncludeAware = state;
    }

    /**
     * Set the XML version of names and characters: 10 or 11.
     */
    public void setXMLVersion(int version) {
        xmlVersion = version;
    }

    public int getXMLVersion() {
        return xmlVersion;
    }

    /**
     * Set the validation mode for source documents: 1 strict, 2 lax, 3 preserve, 4 strip.
     */
    public void setSchemaValidationMode(int mode) {
        schemaValidationMode = mode;
    }

    public int getSchemaValidationMode() {
        return schemaValidationMode;
    }

    public void setValidationWarnings(boolean warn) {
        validationWarnings = warn;
    }

    public boolean isValidationWarnings() {
        return validationWarnings;
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
    }

    /**
     * Get the URIResolver set by the user, or the system one if none was set.
     */
    public URIResolver getURIResolver() {
        return (uriResolver == null ? systemURIResolver : uriResolver);
    }

    public URIResolver getSystemURIResolver() {
        return systemURIResolver;
    }

    /**
     * Make a URIResolver of the named class.
     */
    public URIResolver makeURIResolver(String className) throws XPathException {
        try {
            return (URIResolver)Class.forName(className).newInstance();
        } catch (Exception e) {
            throw new XPathException("Cannot make URIResolver " + className + ": " + e);
        }
    }

    public SchemaURIResolver getSchemaURIResolver() {
        return schemaURIResolver;
    }

    public NamePool getNamePool() {
        return namePool;
    }

    public NameChecker getNameChecker() {
        // Ignores the version set by setXMLVersion and always returns the same checker. Saxon
        // returns a checker for XML 1.0 or XML 1.1 names, as that setting says.
        return NameChecker.getInstance();
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public TypeHierarchy getTypeHierarchy() {
        if (typeHierarchy == null) {
            typeHierarchy = new TypeHierarchy(this);
        }
        return typeHierarchy;
    }

    /**
     * Whitespace stripping of source documents: 0 none, 1 ignorable, 2 all.
     */
    public int getStripsWhiteSpace() {
        return stripsWhiteSpace;
    }

    /**
     * Set the tree model; the stand-in builds the linked tree whatever is chosen.
     */
    public void setTreeModel(int treeModel) {
        this.treeModel = treeModel;
    }

    public void setLineNumbering(boolean lineNumbering) {
        this.lineNumbering = lineNumbering;
    }

    public boolean isLineNumbering() {
        return lineNumbering;
    }

    public void setMultiThreading(boolean multiThreading) {
        this.multiThreading = multiThreading;
    }

    /**
     * Set a configuration property by its URI name.
     */
    public void setConfigurationProperty(String name, Object value) {
        // Accepts any name. The three suffixes tested also set a field, and every name, known or
        // not, is stored as given. Saxon instead rejects a property name it does not recognise
        // with IllegalArgumentException.
        if (name.endsWith("/feature/xsd-version")) {
            xsdlVersion = ("1.1".equals(value) ? XSD11 : XSD10);
        } else if (name.endsWith("/feature/timing")) {
            timing = Boolean.TRUE.equals(value) || "true".equals(value);
        } else if (name.endsWith("/feature/linenumbering")) {
            lineNumbering = Boolean.TRUE.equals(value) || "true".equals(value);
        }
        properties.put(name, value);
    }

    public Object getConfigurationProperty(String name) {
        // Returns only what setConfigurationProperty stored, and null for any other name. Saxon
        // reads known properties from the current settings and throws IllegalArgumentException for
        // unknown names.
        return properties.get(name);
    }

    // ---------------- pipelines and documents ----------------

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = new PipelineConfiguration();
        pipe.setConfiguration(this);
        pipe.setErrorListener(getErrorListener());
        pipe.setHostLanguage(hostLanguage);
        return pipe;
    }

    public SerializerFactory getSerializerFactory() {
        return serializerFactory;
    }

    /**
     * Make the emitter of a user-defined output method (Clark name); the base knows none.
     */
    public Receiver makeEmitter(String clarkName, Controller controller) throws XPathException {
        // Always throws SXCH0003 in this stub. Saxon instead loads the class named by the method's
        // local name and uses it as an emitter or a SAX ContentHandler.
        throw new XPathException("Unknown serialization method " + clarkName, "SXCH0003");
    }

    /**
     * Build a tree (the linked tree) from a Source, validating it as the settings ask.
     */
    public DocumentInfo buildDocument(Source source) throws XPathException {
        if (source instanceof DocumentInfo) {
            return (DocumentInfo)source;
        }
        PipelineConfiguration pipe = makePipelineConfiguration();
        LinkedTreeBuilder builder = new LinkedTreeBuilder();
        builder.setPipelineConfiguration(pipe);
        builder.setLineNumbering(lineNumbering);
        new Sender(pipe).send(source, builder, true);
        return (DocumentInfo)builder.getCurrentRoot();
    }

    /**
     * Resolve a Source of a kind the engine does not know; the base returns it unchanged.
     */
    public Source resolveSource(Source source, Configuration config) throws XPathException {
        return source;
    }

    /**
     * Report a fatal error to the error listener, unless it has been reported already.
     */
    public void reportFatalError(XPathException err) {
        if (!err.hasBeenReported()) {
            try {
                getErrorListener().fatalError(err);
            } catch (TransformerException e) {
                // already reported
            }
            err.setHasBeenReported();
        }
    }

    public Optimizer getOptimizer() {
        if (optimizer == null) {
            optimizer = new Optimizer(this);
        }
        return optimizer;
    }

    public VendorFunctionLibrary getVendorFunctionLibrary() {
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new VendorFunctionLibrary();
        }
        return vendorFunctionLibrary;
    }

    /**
     * Get a dynamic context for converting and comparing values outside a run.
     */
    public XPathContext getConversionContext() {
        return new XPathContextMajor(null, this);
    }

    public SlotManager makeSlotManager() {
        return new SlotManager();
    }

    /**
     * Make the trace listener named by the settings; none in the stand-in.
     */
    public TraceListener makeTraceListener() {
        return null;
    }

    /**
     * Get a query parser; XQuery Update needs a schema-aware configuration.
     */
    public QueryParser newQueryParser(boolean updating) {
        if (updating) {
            throw new UnsupportedOperationException("XQuery Update requires a schema-aware configuration");
        }
        return new QueryParser();
    }

    public PendingUpdateList newPendingUpdateList() {
        throw new UnsupportedOperationException("XQuery Update requires a schema-aware configuration");
    }

    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map) {
        throw new UnsupportedOperationException("Document projection requires a schema-aware configuration");
    }

    // ---------------- schema hooks (not schema-aware here) ----------------

    public boolean isSchemaAware(int language) {
        return false;
    }

    public void displayLicenseMessage() {
    }

    public void supplyLicenseKey(BufferedReader reader) {
        throw new UnsupportedOperationException("This configuration is not schema-aware");
    }

    /**
     * Does nothing in this stub. Saxon's version makes its standard URI resolver accept query
     * parameters after a URI.
     */
    public void setParameterizedURIResolver() {
    }

    private static SchemaException notSchemaAware() {
        return new SchemaException("Schema processing requires a schema-aware configuration");
    }

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        throw notSchemaAware();
    }

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection schemaLocations,
                                    String expected) throws SchemaException {
        throw notSchemaAware();
    }

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
            throws SchemaException {
        throw notSchemaAware();
    }

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener) throws SchemaException {
        throw notSchemaAware();
    }

    public void addSurrogateSchema(String namespace) {
    }

    public boolean isSchemaAvailable(String targetNamespace) {
        return false;
    }

    public void removeSchema(String namespace) {
    }

    public Set getImportedNamespaces() {
        return Collections.EMPTY_SET;
    }

    public void sealNamespace(String namespace) {
    }

    public boolean isSealedNamespace(String namespace) {
        return false;
    }

    public Iterator getExtensionsOfType(SchemaType type) {
        return Collections.EMPTY_LIST.iterator();
    }

    public void importComponents(Source source) throws XPathException {
        throw new XPathException("Schema processing requires a schema-aware configuration");
    }

    public void exportComponents(Receiver out) throws XPathException {
        throw new XPathException("Schema processing requires a schema-aware configuration");
    }

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return null;
    }

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return null;
    }

    /**
     * Get a type by the fingerprint of its name: the built-in types here.
     */
    public SchemaType getSchemaType(int fingerprint) {
        if (fingerprint < 1024) {
            return BuiltInType.getSchemaType(fingerprint);
        }
        return null;
    }

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block) throws SchemaException {
        throw notSchemaAware();
    }

    /**
     * Get the Receiver that validates a document; without a schema the receiver itself.
     */
    public Receiver getDocumentValidator(Receiver receiver, String systemId, int validationMode,
                                        int stripSpace, SchemaType schemaType, int topLevelElementName) {
        return receiver;
    }

    public SequenceReceiver getElementValidator(SequenceReceiver receiver, int nameCode, int locationId,
                                                SchemaType schemaType, int validation) throws XPathException {
        return receiver;
    }

    /**
     * Validate an attribute value; without a schema it stays untyped atomic (631).
     */
    public int validateAttribute(int nameCode, CharSequence value, int validation) throws ValidationException {
        return 631;
    }

    public Receiver getAnnotationStripper(Receiver destination) {
        return destination;
    }

    // ---------------- plain helpers ----------------

    /**
     * An ErrorListener that prints warnings and errors to System.err.
     */
    private static class StandardErrorListener implements ErrorListener {

        public void warning(TransformerException e) {
            System.err.println("Warning: " + format(e));
        }

        public void error(TransformerException e) {
            System.err.println("Error " + format(e));
        }

        public void fatalError(TransformerException e) {
            System.err.println("Error " + format(e));
        }

        private static String format(TransformerException e) {
            SourceLocator loc = e.getLocator();
            String where = "";
            if (loc != null) {
                if (loc.getLineNumber() > 0) {
                    where = "on line " + loc.getLineNumber();
                }
                if (loc.getSystemId() != null) {
                    where += (where.length() > 0 ? " of " : "in ") + loc.getSystemId();
                }
            }
            String code = "";
            if (e instanceof XPathException && ((XPathException)e).getErrorCodeLocalPart() != null) {
                code = ((XPathException)e).getErrorCodeLocalPart() + ": ";
            }
            return where + (where.length() > 0 ? ":\n  " : "") + code + e.getMessage();
        }
    }

    /**
     * Resolves a URI against the base URI and returns a StreamSource for it.
     */
    private static class StandardURIResolver implements URIResolver {

        public Source resolve(String href, String base) throws TransformerException {
            try {
                URI uri = (base == null ? new URI(href) : new URI(base).resolve(href));
                if (!uri.isAbsolute()) {
                    uri = new java.io.File(href).toURI();
                }
                return new StreamSource(uri.toString());
            } catch (Exception e) {
                throw new XPathException("Invalid URI " + href + ": " + e.getMessage());
            }
        }
    }
}
