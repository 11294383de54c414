package com.welromex.validate;

import com.welromex.extra.ExtraFunctionLibrary;
import com.welromex.extra.OptimizerSA;
import com.welromex.extra.Projector;
import com.welromex.ptree.PTreeEmitter;
import com.welromex.ptree.PTreeSource;
import com.welromex.ptree.PTreeURIResolver;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.PreparedSchema;
import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SchemaModelLoader;
import com.welromex.schema.SchemaModelSerializer;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.schema.UserComplexType;
import com.welromex.schema.UserDefinedType;
import com.welromex.schema.UserSimpleType;
import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.sdoc.StandardSchemaResolver;
import com.welromex.update.PendingUpdateListImpl;
import com.welromex.update.UpdateParser;

import java.io.BufferedReader;
import java.io.StringReader;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.Version;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.event.TreeReceiver;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.instruct.DummyNamespaceResolver;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.query.QueryParser;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ComplexType;
import net.sf.saxon.type.SchemaDeclaration;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.type.ValidationFailure;

/**
* A Configuration that supports schema-aware processing. It holds a library of
* schema definitions that is shared by all processing using this Configuration.
* The actual schema declarations are held in the PreparedSchema object.
*
* @see PreparedSchema
*/


public final class SchemaAwareConfiguration extends Configuration {

    /**
     * This must equal Version.getReleaseDate() exactly, or the constructor throws.
     */
    private static final String RELEASE_DATE = "2009-06-16";

    // The cumulative set of cached schema components; shared with copies of this Configuration
    private transient PreparedSchema superSchema = new PreparedSchema(this);

    private HashMap namespaceStatus = new HashMap();
    // recognized namespaces: values are:
    // 1: unknown (never stored in the map)
    // 2: known but no schema components available
    // 3: user-defined schema components available
    // 4: sealed, cannot be changed

    private PlatformVerifier verifier;

    /**
     * The defaults satisfy the rule enforced by setOccurrenceLimits: minimum at least 1 and below
     * maximum.
     */
    private int[] occurrenceLimits = {100, 250};

    private SchemaURIResolver standardSchemaResolver = new StandardSchemaResolver(this);

    // true if a license cannot be obtained
    private boolean unlicensed = false;

    // true if processor has obtained a license
    private boolean licensed = false;


    public SchemaAwareConfiguration() {
        super();
        // The verifier is created only on the Java platform; elsewhere it is set only by copyTo.
        if (getPlatform().isJava()) {
            verifier = new JavaVerifier();
        }
        setMultiThreading(true);
        // Construction fails unless this class's release date matches the one Version reports, so
        // mismatched builds are rejected immediately.
        if (!RELEASE_DATE.equals(Version.getReleaseDate())) {
            throw new RuntimeException(
                    "Build error: Saxon-SA release date does not match Saxon-B release date");
        }
    }

    /**
    * Set a configuration property
    * @param name The name of the property
    * @param value The value of the property
    */

    public void setConfigurationProperty(String name, Object value) {
        // For this property the value must be a String holding the license text; every other
        // property goes to the superclass.
        if (name.equals("http://welromex.com/oem-data")) {
            supplyLicenseKey(new BufferedReader(new StringReader((String)value)));
        } else {
            super.setConfigurationProperty(name, value);
        }
    }

    /**
    * Copy a Configuration.
    */

    public Configuration copy() {
        // The new instance runs the full constructor, including the release check, before copyTo
        // overwrites its shared state.
        SchemaAwareConfiguration c = new SchemaAwareConfiguration();
        copyTo(c);
        return c;
    }

    /**
    * Copy the configuration to another configuration. This is called by copy()
    */

    protected void copyTo(Configuration sc) {
        super.copyTo(sc);
        SchemaAwareConfiguration c = (SchemaAwareConfiguration)sc;
        // The status map and superSchema are shared by reference, so schemas added or namespaces
        // sealed through either copy are visible to both.
        c.namespaceStatus = namespaceStatus;
        c.superSchema = superSchema;
        c.verifier = verifier;
        c.occurrenceLimits = occurrenceLimits;
        c.standardSchemaResolver = standardSchemaResolver;
        // The license flags are copied as values, so a later change in one copy does not reach the
        // other.
        c.unlicensed = unlicensed;
        c.licensed = licensed;
    }

    /**
    * Supply license data
    * @param reader Reads the input file providing the license information
    */

    public void supplyLicenseKey(BufferedReader reader) {
        // Setting licensed here makes isSchemaAware skip loadLicense.
        verifier.supplyLicenseKey(reader);
        licensed = true;
    }

    /**
    * Get the licensed value of a feature.
    * @param name The feature to be tested, e.g. "SAQ"
    * @return The value of the feature as supplied by the license verifier
    */

    private String getFeature(String name) {
        String f = verifier.getFeature(name);
        licensed = true;
        return f;
    }

    /**
    * Get the product title associated with this edition of Saxon.
    * @return the product title, in the form "Saxon-SA (version)(platform suffix) from Welromex"
     */

    public String getProductTitle() {
        return "Saxon-SA " + Version.getProductVersion() + getPlatform().getPlatformSuffix() + " from Welromex";
    }


    /**
     * Determine whether schema-aware processing is licensed for a given host language.
     * If no license can be loaded, the configuration runs in non-schema-aware mode.
    * @param language Identifies the host language: 50=XSLT; 51=XQuery; 52=schema validation.
    */

    public final boolean isSchemaAware(int language) {

        // Once a license load has failed, the result is sticky: every later call returns false
        // without trying again.
        if (unlicensed) {
            return false;
        }

        // A successful load or an explicitly supplied key sets licensed, so loadLicense runs at
        // most once per successful path.
        if (!licensed) {
            try {
                verifier.loadLicense();
            } catch (Exception e) {
                // This failure is only printed to System.err; callers just see false.
                System.err.println(e.getMessage() + ". Running in non-schema-aware mode");
                unlicensed = true;
                return false;
            }
        }
        licensed = true;

        // "Schema-Aware" = "yes" grants every language; otherwise each language needs its own
        // feature. For example, a license with only SAQ = "yes" makes isSchemaAware(XQUERY) true
        // but isSchemaAware(52) false, so newSchemaCompiler throws.
        return "yes".equals(getFeature("Schema-Aware")) ||
                (language == Configuration.XSLT && "yes".equals(getFeature("SAT"))) ||
                (language == Configuration.XQUERY && "yes".equals(getFeature("SAQ"))) ||
                (language == 52 && "yes".equals(getFeature("SAV")));
    }

    /**
     * Display message about license availability status
     */

    public void displayLicenseMessage() {
        verifier.displayLicenseMessage();
    }

    /**
    * Set a PTreeURIResolver as the URIResolver of this Configuration.
    */

    public void setParameterizedURIResolver() {
        setURIResolver(new PTreeURIResolver());
    }

    /**
    * Get an XML Schema compiler for use with this Configuration. A SchemaCompiler
    * enables schema documents to be compiled and schemas to be imported, for use in
    * validation.
    *
    * @return the SchemaCompiler
    * @throws RuntimeException if schema-awareness is not available (unlicensed)
    */

    public SchemaCompiler newSchemaCompiler() {
        // Every schema-reading method goes through here, so all of them throw when validation
        // (language 52) is not licensed, whatever host language is in use.
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        SchemaCompiler compiler = new SchemaCompiler(this);
        compiler.setLanguageVersion(xsdlVersion);
        return compiler;
    }

    /**
    * Set the minimum and maximum occurrence limits that will be used when
    * systematically searching the content model of a schema-validated element
    * to look for elements that match multiple elements or wildcards in the
    * model.
    * @param minimum The minimum value of maxoccurs for which a model group should
    * be expanded. Must be >= 1.
    * @param maximum The maximum number of actual repetitions expected of a content
    * particle that does not have a declared limit on the number of repetitions.
    * Must be greater than minimum.
    */

    public void setOccurrenceLimits(int minimum, int maximum) {
        // The minimum must be at least 1 and strictly below the maximum. For example, (1, 2) is
        // accepted, while (5, 5) and (0, 10) are rejected.
        if (minimum<1 || minimum>=maximum) {
            throw new IllegalArgumentException("Invalid occurrence limits: min<1 or max<min");
        }
        // A new array is stored rather than the old one modified. Arrays already returned, or
        // shared with copies, keep their old values.
        occurrenceLimits = new int[]{minimum, maximum};
    }

    /**
    * Get the occurrence limits used when systematically searching a schema content
    * model.
    * @return an array of two integers; for i=0, i=1, the value returned is the min,max
    * occurrence values as set by method setOccurrenceLimits.
    */

    public int[] getOccurrenceLimits() {
        // Callers get the array held by this configuration, not a copy.
        return occurrenceLimits;
    }

    /**
     * Get the SchemaURIResolver used for resolving references to schema documents.
     * If no SchemaURIResolver has explicitly been set, the standard schema resolver
     * is returned.
     */

    public SchemaURIResolver getSchemaURIResolver() {
        SchemaURIResolver r = super.getSchemaURIResolver();
        // If no resolver has been set, the standard resolver created at construction is used;
        // copies share it.
        if (r == null) {
            r = standardSchemaResolver;
        }
        return r;
    }

    /**
    * Read a schema from a schema location, retrieving and processing
    * the included and imported schemas.
    * @param pipe   The PipelineConfiguration
    * @param baseURI The base URI to be used if the schema location is relative
    * @param schemaLocation the URI of the schema document to be loaded
    * @param expected The set of namespaces that should be satisfied by the components in the
    * imported schemas. This can be null, in which case all components are accepted.
    * @throws net.sf.saxon.type.SchemaException
    * @return the value returned by the schema compiler
    */

    public String readSchema(PipelineConfiguration pipe, String baseURI,
                                             String schemaLocation,
                                             String expected)
    throws SchemaException {
        return newSchemaCompiler().readSchema(
                pipe,
                baseURI, schemaLocation, expected);
    }

    /**
    * Read a schema given a number of schema locations.
    * @param pipe The PipelineConfiguration
    * @param baseURI The base URI to be used if the schema names are relative
    * @param schemaLocations A collection identifying the top-level
    * documents in the schema.
    * @param expected the set of namespace URIs that the schema must deliver
    * (usually because these are the namespace URIs of the imports in the
    * importing schema or query). If this argument is non-null, then a
    * component will be rejected with an exception if its namespace is not known.
    * @throws
    * net.sf.saxon.type.SchemaException
    * if a failure occurs preparing the schema
    */

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI,
                                            Collection schemaLocations,
                                            String expected)
    throws SchemaException {
        newSchemaCompiler().readMultipleSchemas(pipe, baseURI, schemaLocations, expected);
    }

    /**
     * Read a schema given a document containing inline schema elements.
     * @param root The root node of the document containing xs:schema elements.
     * @param expected the set of namespace URIs that the schema must deliver
     * (usually because these are the namespace URIs of the imports in the
     * importing schema or query). If this argument is non-null, then a
     * component will be rejected with an exception if its namespace is not known.
     * @param errorListener Where to report errors and warnings.
     * @return the value returned by the schema compiler
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener errorListener)
    throws SchemaException {
        return newSchemaCompiler().readInlineSchema(root, expected, errorListener);
    }

    /**
    * Add a schema source object representing schema components to the cached schema.
    * The document must be a schema document.
    *
    * @param schemaSource XML Document containing schema
    * @param errorListener Used to report validation errors, and warnings for recoverable conditions.
    * If null, the Configuration's ErrorListener is used.
    * @throws
    * net.sf.saxon.type.SchemaException
    * if a failure occurs preparing the schema
    */

    public void addSchemaSource(Source schemaSource, ErrorListener errorListener)
    throws SchemaException {
        SchemaCompiler compiler = newSchemaCompiler();
        PipelineConfiguration pipe = makePipelineConfiguration();
        // A null listener means the configuration's own ErrorListener receives the errors.
        pipe.setErrorListener((errorListener == null ? getErrorListener() : errorListener));

        SchemaDocument schemadoc = SchemaReader.read(schemaSource, compiler, pipe, null);
        compiler.validate(schemadoc);
    }

    /**
    * Add a PreparedSchema (a cache of schema components) to this Configuration
    * @param pschema The prepared schema to add.
    */

    public synchronized void addSchema(PreparedSchema pschema)
             throws SchemaException
    {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }

        // Adding superSchema to itself would copy it onto itself, so it returns at once.
        if (pschema == superSchema) {
            return;
        }

        // A single-namespace schema is accepted only when its namespace has status 1 or 2. Status
        // 3 or 4 produces a warning and nothing is copied. For example, adding two schemas for the
        // same namespace puts it at 3, then ignores the second.
        if (pschema instanceof SingleNamespaceSchema) {
            String targetNamespace = ((SingleNamespaceSchema)pschema).getTargetNamespace();
            int status = getNamespaceStatus(targetNamespace);
            if (status == 1 || status == 2) {
                 setNamespaceStatus(targetNamespace, 3);
            } else {
                String message;
                // An empty target namespace denotes a no-namespace schema.
                if (targetNamespace.length()==0) {
                    message = "No-namespace schema ignored, because already present in cache";
                } else {
                    message = "Schema for namespace " + targetNamespace +
                    " ignored, because already present in cache";
                }
                SchemaException err = new SchemaException(message);
                try {
                    // A listener that rethrows warnings cannot turn the ignored schema into a
                    // failure, because the exception is discarded.
                    getErrorListener().warning(err);
                } catch (TransformerException e) {
                    // no action
                }
                return;
            }
        } else {
            // Unlike the single-namespace branch, a cached namespace is not checked here: every
            // target namespace is set to 3. A schema with a sealed namespace is ignored.
            Iterator nsi = pschema.getTargetNamespaces().iterator();
            while (nsi.hasNext()) {
                if (isSealedNamespace((String)nsi.next())) {
                    return;
                }
            }
            nsi = pschema.getTargetNamespaces().iterator();
            while (nsi.hasNext()) {
                String ns = (String)nsi.next();
                setNamespaceStatus(ns, 3);
            }
        }

        // This copy runs under the method's lock, so concurrent addSchema calls are serialized.
        // newSchemaCompiler checks the license again.
        pschema.copyTo(superSchema, newSchemaCompiler());

    }

    /**
     * Add a "surrogate" schema for a namespace. This indicates that a schema for this
     * namespace is available, but no components from this namespace will be loaded.
     * @param namespace the namespace for which a surrogate schema is to be registered
     */

    public synchronized void addSurrogateSchema(String namespace) {
        if (!isSchemaAware(52)) {
            throw new RuntimeException("Operation requires a license for schema-aware processing");
        }
        // An unknown namespace becomes known; a cached (3) or sealed (4) one keeps its status.
        if (getNamespaceStatus(namespace) == 1) {
            setNamespaceStatus(namespace, 2);    // known, but no schema components known
        }
    }

    /**
     * Get the status of a namespace: there are four possible states, 1: it is unknown,
     * 2: it is known, but there are no schema components in this namespace available,
     * 3: user-defined schema components are available for this namespace,
     * 4: the namespace was sealed; no further schema components can be added.
     * @param namespace the namespace whose status is required
     * @return 1 if the namespace is unknown, 2 (surrogate) if it is known but has no
     * components; 3 if it is known and has components; 4 if it is sealed
     */

    public int getNamespaceStatus(String namespace) {
        Integer s = (Integer)namespaceStatus.get(namespace);
        if (s == null) {
            return 1;
        } else {
            return s.intValue();
        }
    }

    /**
     * Set the state of the namespace.
     * @param namespace the namespace to be affected.
     * @param status: 1: unknown; 2: known but empty, no components
     * available; 3: user defined components available; 4: namespace sealed.
     */

    public void setNamespaceStatus(String namespace, int status) {
        // Status 1 is represented by absence from the map and is never stored, so the map's keys
        // are exactly the known namespaces.
        if (status == 1) {
            namespaceStatus.remove(namespace);
        } else {
            namespaceStatus.put(namespace, new Integer(status));
        }
    }

    /**
    * Indicate whether a schema document for a specific namespace is available
    * in the schema cache.
    * @param targetNamespace The namespace URI
    */

    public boolean isSchemaAvailable(String targetNamespace) {
        // Surrogate (2) and sealed (4) namespaces also count as available.
        return getNamespaceStatus(targetNamespace) != 1;
    }

    /**
     * Remove a schema from the cache, given its target namespace
     * @param namespace The schema namespace to be removed.
     */

    public void removeSchema(String namespace) {
        // Only the status entry is removed here; superSchema is not touched.
        namespaceStatus.remove(namespace);
    }

    /**
    * Get the set of imported namespaces
    */

    public Set getImportedNamespaces() {
        // This returns the live key set of the map shared with copies. It includes surrogate (2)
        // and sealed (4) namespaces and reflects later changes.
        return namespaceStatus.keySet();
    }

    /**
    * Get the PreparedSchema representing the cumulative set of Declarations and TypeDeclarations
    * in the schema cache. This is never null, but may correspond to a schema with no
    * Declarations or TypeDeclarations.
    * @return the PreparedSchema representing the combined cached schemas.
    */

    public PreparedSchema getSuperSchema() {
        return superSchema;
    }


    /**
    * Indicate that a namespace cannot be used in any subsequent imports or includes.
    * Attempts to add a schema for a sealed namespace will be ignored.
    * @param namespace The namespace to be fixed; the anonymous type namespace is never sealed
    */

    public void sealNamespace(String namespace) {
        // The anonymous-type namespace is never sealed. The namespace must be non-null, since
        // equals is called on it.
        if (!namespace.equals("http://ns.welromex.com/anonymous-type")) {
            setNamespaceStatus(namespace, 4);
        }
    }

   /**
    * Indicate whether a particular namespace has been sealed, that is, whether it is not
    * available for inclusion in any subsequent import or include statements.
    * @param namespace The namespace to be tested
    * @return true if the namespace is sealed
    */

    public boolean isSealedNamespace(String namespace) {
        return getNamespaceStatus(namespace) == 4;
    }

    /**
     * Get all the types that are derived from a given simple or complex type by extension
     * @param type the type for which subtypes are required; this can be a user-defined type
     * or one of the built-in types such as xs:decimal.
     * @return an iterator over the subtypes
     */

    public Iterator getExtensionsOfType(SchemaType type) {
        // User-defined types keep their own list of extensions; built-in types are looked up in
        // the cached schema by fingerprint.
        if (type instanceof UserDefinedType) {
            return ((UserDefinedType)type).iterateExtensionTypes();
        } else {
            return getSuperSchema().getExtensionsOfBuiltInType(type.getFingerprint()).iterator();
        }
    }

    /**
     * Import components (schema definitions, etc) into the schema cache.
     * @param source A schema document serialized as an element-only XML document, in the format
     * produced by the exportComponents() method.
    * @throws net.sf.saxon.trans.XPathException if the operation fails
     */

    public void importComponents(Source source) throws XPathException {
        // Any SchemaException from loading or adding is rethrown wrapped in an XPathException.
        try {
            SchemaModelLoader loader = new SchemaModelLoader(this);
            PreparedSchema schema = loader.load(source);
            addSchema(schema);
        } catch (SchemaException e) {
            throw new XPathException(e);
        }
    }

    /**
     * Export the cached schema components.
     * @param out a destination for the representation of the schema components
     * @throws net.sf.saxon.trans.XPathException if an error occurs
     */

    public void exportComponents(Receiver out) throws XPathException {
        SchemaModelSerializer serializer = new SchemaModelSerializer(this, out);
        serializer.serialize();
    }

    /**
     * Get the element declaration schema component with a given name, if there is one
     * @param fingerprint the required name
     * @return the required element declaration, or null if not found
     */

    public SchemaDeclaration getElementDeclaration(int fingerprint) {
        return superSchema.getElementDecl(fingerprint);
    }

    /**
     * Get the attribute declaration schema component with a given name, if there is one
     * @param fingerprint the required name
     * @return the required attribute declaration, or null if not found
     */

    public SchemaDeclaration getAttributeDeclaration(int fingerprint) {
        return superSchema.getAttributeDecl(fingerprint);
    }

    /**
     * Get the named schema type
     */

    public SchemaType getSchemaType(int fingerprint) {
        // Types known to the superclass take precedence; the cached schema is consulted only when
        // the superclass returns null.
        SchemaType type = super.getSchemaType(fingerprint);
        if (type != null) {
            return type;
        } else {
            return superSchema.getType(fingerprint);
        }
    }



    /**
    * Check that a type is validly derived from its base type
    */

    public void checkTypeDerivationIsOK(SchemaType derived, SchemaType base, int block)
    throws SchemaException {
        // The simple-type check reports failure as a message string, with null meaning valid. The
        // complex-type check throws directly.
        if (derived.isSimpleType()) {
            String s = UserSimpleType.isTypeDerivationOK(
                    (SimpleType)derived, base, block);
            if (s != null) {
                // null means it's OK
                throw new SchemaException(s);
            }
        } else {
            UserComplexType.checkTypeDerivation(
                    (ComplexType)derived, base, block);
        }
    }



    /**
     * Get a Receiver that can be used to process the stream of events provided by the Sender,
    * and that does any required type-annotation or validation of the content tree
    * against a schema
     * @param receiver The next receiver in the output pipeline
     * @param systemId The systemId of the document being validated
    * @param validationMode The validation required: the low-order byte gives the mode
    *    (1 strict, 2 lax, 4 strip annotations); bit 0x10000 indicates output validation
    * @param stripSpace Indicates whether whitespace text nodes should be stripped:
    *   3 defers to the configuration setting, 1 strips ignorable whitespace
    * @param schemaType The Type against which the complete document is to be validated; null if
    *     there is no (single) type
     * @param topLevelElementName: the name of the top-level element, annotated on the
     * document node, or -1.
    * @return A Receiver to which events can be sent. If validation is requested,
    * this will be a validator, otherwise the supplied receiver or an annotation stripper.
     */

    public net.sf.saxon.event.Receiver getDocumentValidator(
            net.sf.saxon.event.Receiver receiver, String systemId,
            int validationMode, int stripSpace, SchemaType schemaType, int topLevelElementName) {

        // No validator or stripper is inserted at all. unlicensed is only true after isSchemaAware
        // has been called and failed to load a license.
        if (unlicensed) {
            return receiver;
        }

        // bit 0x10000 marks validation of result documents
        boolean isOutput = ((validationMode & 0x10000) != 0);
        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // Recovery is only ever switched on here, never off. A pipeline already set to recover
        // keeps doing so; otherwise it recovers only for output validation with validation
        // warnings enabled.
        if (!pipe.isRecoverFromValidationErrors()) {
            pipe.setRecoverFromValidationErrors(
                    isValidationWarnings() && isOutput);
        }

        validationMode = (validationMode & 0xff);

        if (validationMode != Validation.STRICT && validationMode != Validation.LAX
                && schemaType == null) {
            if (validationMode == Validation.STRIP) {
                // type annotations are to be stripped
                SkipValidator val = new SkipValidator();
                val.setUnderlyingReceiver(receiver);
                val.setSystemId(systemId);
                val.setPipelineConfiguration(pipe);
                return val;
            } else {
                return receiver;
            }
        }
        // The chain is built from the output end backwards: optional whitespace stripper,
        // IdValidator, ConstraintChecker, then ValidationStack (given the checker),
        // XSIAttributeHandler and StartTagBuffer, with the DocumentValidator at the front.
        Receiver destination = receiver;

        // 3 = use the configuration default
        if (stripSpace == 3) {
            stripSpace = getStripsWhiteSpace();
        }

        // 1 = strip ignorable whitespace
        if (stripSpace == 1) {
            IgnorableWhitespaceStripper iws = new IgnorableWhitespaceStripper();
            iws.setUnderlyingReceiver(destination);
            iws.setPipelineConfiguration(pipe);
            destination = iws;
        }

        // ID/IDREF checker

        IdValidator idval = new IdValidator();
        idval.setUnderlyingReceiver(destination);
        idval.setPipelineConfiguration(pipe);

        // Identity constraint checker

        ConstraintChecker checker = new ConstraintChecker();
        checker.setPipelineConfiguration(pipe);
        checker.setUnderlyingReceiver(idval);
        idval.setConstraintChecker(checker);  // register the CC so that it can process IDREF events
        // The stack receives the masked mode, so the output flag never reaches it.
        ValidationStack val = new ValidationStack(checker, validationMode, schemaType);
        val.setPipelineConfiguration(pipe);
        val.setConstraintChecker(checker);

        if (topLevelElementName!= -1) {
            val.setTopLevelElement(topLevelElementName);
        }

        // Error codes: XSLT uses XTTE1510 for strict and XTTE1515 otherwise, XQuery uses XQDY0027,
        // and language 52 clears the code. Any other host language leaves the stack's default
        // untouched.
        int hostLanguage = pipe.getHostLanguage();
        if (hostLanguage == Configuration.XSLT) {
            if (validationMode == Validation.STRICT) {
                val.setErrorCode("XTTE1510");
            } else {
                val.setErrorCode("XTTE1515");
            }
        } else if (hostLanguage == Configuration.XQUERY) {
            val.setErrorCode("XQDY0027");
        } else if (hostLanguage == Configuration.XML_SCHEMA) {
              val.setErrorCode(null);
        }

        // Stage to handle xsi:type, xsi:schemaLocation, and xsi:noNamespaceSchemaLocation

        StartTagBuffer startTagBuffer = new StartTagBuffer();
        startTagBuffer.setPipelineConfiguration(pipe);
        XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, val);
        startTagBuffer.setUnderlyingReceiver(xsi);
        xsi.setPipelineConfiguration(pipe);
        xsi.setSystemId(systemId);

        DocumentValidator dv = new DocumentValidator();
        dv.setUnderlyingReceiver(startTagBuffer);
        dv.setPipelineConfiguration(pipe);
        return dv;
    }

    /**
     * Wraps a receiver so that one element is validated. Validation 8 validates against
     * schemaType, 3 (preserve) adds nothing, and any other value validates against the global
     * declaration for the element's name.
     */
    public SequenceReceiver getElementValidator(
            SequenceReceiver receiver,
            int nameCode,
            int locationId,
            SchemaType schemaType,
            int validation)
    throws XPathException {

        if (unlicensed) {
            return receiver;
        }

        PipelineConfiguration pipe = receiver.getPipelineConfiguration();
        // Unlike getDocumentValidator, this overwrites the pipeline's recovery setting
        // unconditionally.
        pipe.setRecoverFromValidationErrors(isValidationWarnings());

        ContentValidator validator = null;

        if (validation == Validation.BY_TYPE) {
            validator = ContentValidator.makeValidatorForType(null, schemaType, pipe, receiver);
            validator.setContainingElement(-1, locationId);
        } else if (validation == Validation.PRESERVE) {
            // no action
        } else {
            // The low 20 bits of the name code are used as the fingerprint. If no global
            // declaration is found, null is passed on to makeValidator.
            ElementDecl elemDecl = (ElementDecl)getElementDeclaration(
                                        nameCode & NamePool.FP_MASK);

            try {
                validator = ContentValidator.makeValidator(
                        elemDecl, nameCode, locationId, null, schemaType, validation, pipe, receiver);
            } catch (XPathException e) {
                // An error code already set is kept. Only an uncoded error gets XTTE1512 under
                // XSLT, or XQDY0084 otherwise.
                if (e.getErrorCodeLocalPart()==null) {
                    e.setErrorCode(pipe.getHostLanguage() == Configuration.XSLT ? "XTTE1512" : "XQDY0084");
                }
                throw e;
            }
        }

        // With validation 3 the validator stays null and the receiver is returned unchanged.
        if (validator != null) {
            if (validator instanceof SkipValidator) {
                // Don't insert a SkipValidator if the next receiver already handles this
                if (!(receiver instanceof ValidationStack) &&
                        !(receiver instanceof XSIAttributeHandler) &&
                        !(receiver instanceof SkipValidator) &&
                        !(receiver instanceof TreeReceiver &&
                                (((TreeReceiver)receiver).getUnderlyingReceiver() instanceof SkipValidator ||
                                 ((TreeReceiver)receiver).getUnderlyingReceiver() instanceof XSIAttributeHandler ||
                                 ((TreeReceiver)receiver).getUnderlyingReceiver() instanceof ValidationStack))) {
                    validator.setUnderlyingReceiver(receiver);
                    validator.setPipelineConfiguration(pipe);
                    receiver = validator;
                }
            } else {
                    // The stack is given strict mode; the actual mode is carried by the initial
                    // validator.
                    ValidationStack vs = new ValidationStack(receiver, Validation.STRICT, null);
                    vs.setUnderlyingReceiver(receiver);
                    vs.setInitialValidator(validator);
                    vs.setPipelineConfiguration(pipe);

                    int hostLanguage = pipe.getHostLanguage();
                    // Under XSLT, validation 8 reports XTTE1540, 1 reports XTTE1510 and anything
                    // else XTTE1515.
                    if (hostLanguage == Configuration.XSLT) {
                        if (validation == Validation.BY_TYPE) {
                            vs.setErrorCode("XTTE1540");
                        } else if (validation == Validation.STRICT) {
                            vs.setErrorCode("XTTE1510");
                        } else {
                            vs.setErrorCode("XTTE1515");
                        }
                    } else if (hostLanguage == Configuration.XQUERY) {
                        vs.setErrorCode("XQDY0027");
                    } else if (hostLanguage == Configuration.XML_SCHEMA) {
                        vs.setErrorCode(null);
                    }

                    StartTagBuffer startTagBuffer = new StartTagBuffer();
                    startTagBuffer.setPipelineConfiguration(pipe);
                    XSIAttributeHandler xsi = new XSIAttributeHandler(startTagBuffer, vs);
                    startTagBuffer.setUnderlyingReceiver(xsi);
                    xsi.setPipelineConfiguration(pipe);

                    // The caller must write to the StartTagBuffer at the front. Unlike the
                    // document chain, no systemId is set on the XSI handler here.
                    receiver = startTagBuffer;
            }
        }
        return receiver;
    }

    /**
     * Validate the content of an attribute node
     * @param nameCode The name of the attribute
     * @param value The string value of the attribute
     * @param validation The validation mode; 1 (strict) requires a global attribute declaration
     * @return the fingerprint of the type annotation; 631 (untyped atomic) if the attribute
     * is not validated
     * @throws net.sf.saxon.type.ValidationException if the attribute value is invalid
     */

    public int validateAttribute(int nameCode, CharSequence value, int validation)
            throws ValidationException {

        // Without a license, every attribute is returned as untyped atomic (631) without any
        // checking.
        if (unlicensed) {
            return 631;
        }

        AttributeDecl attDecl = (AttributeDecl)getAttributeDeclaration(nameCode & NamePool.FP_MASK);
        if (attDecl == null) {
            // Only strict mode (1) requires a global declaration, failing with XTTE1512. Other
            // modes leave the attribute untyped.
            if (validation == Validation.STRICT) {
                ValidationException ve = new ValidationException(
                        "No global attribute declaration found for attribute " +
                        getNamePool().getDisplayName(nameCode));
                ve.setErrorCode("XTTE1512");
                throw ve;
            } else {
                return StandardNames.XS_UNTYPED_ATOMIC;
            }
        } else {
            SimpleType st = attDecl.getSimpleType();
            // A parentless attribute has no element whose namespaces could resolve prefixes; the
            // content is checked with a dummy resolver. Namespace-sensitive types are therefore
            // rejected up front with XTTE1545.
            if (st.isNamespaceSensitive()) {
                ValidationException err = new ValidationException(
                   "Cannot create a parentless attribute whose type is namespace-sensitive " +
                   "(such as xs:QName)");
                err.setErrorCode("XTTE1545");
                throw err;
            }
            ValidationFailure err = st.validateContent(value,
            		DummyNamespaceResolver.getInstance(),
                    getNameChecker());
            if (err != null) {
                throw err.makeException();
            }
            // The annotation is the fingerprint of the declared simple type.
            return st.getFingerprint();
        }
    }

    /**
     * Get a stripper for type annotations. We create a pipeline filter that strips off all type
     * annotations.
     */

    public Receiver getAnnotationStripper(Receiver destination) {
        SkipValidator sval = new SkipValidator();
        sval.setUnderlyingReceiver(destination);
        sval.setPipelineConfiguration(destination.getPipelineConfiguration());
        return sval;
    }


    /**
    * A placeholder PreparedSchema with a single shared instance.
    */

    public static class SurrogateSchema extends PreparedSchema {
        public static SurrogateSchema THE_INSTANCE = new SurrogateSchema();

        private SurrogateSchema() {}
    }

    /**
     * Without a validation license the base library is returned each time. Otherwise one
     * ExtraFunctionLibrary is created lazily and then reused.
     */
    public VendorFunctionLibrary getVendorFunctionLibrary() {
        if (!isSchemaAware(52)) {
            return super.getVendorFunctionLibrary();
        }
        if (vendorFunctionLibrary == null) {
            vendorFunctionLibrary = new ExtraFunctionLibrary();
        }
        return vendorFunctionLibrary;
    }


       /**
     * Get a new QueryParser for the configuration.
     * @param updating set to true if XQuery Update is required
     * @return an UpdateParser if updating is requested and schema-aware XQuery is licensed,
     *         otherwise a QueryParser
     */

    public QueryParser newQueryParser(boolean updating) {
        // An update request without an XQuery license silently gets a plain QueryParser.
        if (updating && isSchemaAware(Configuration.XQUERY)) {
            return new UpdateParser();
        } else {
            return new QueryParser();
        }
    }

    public PendingUpdateList newPendingUpdateList() {
        return new PendingUpdateListImpl(this);
    }

    /**
     * Build a Document from a supplied Source.
     * @param source the Source object
     * @return the DocumentInfo representing the root of the constructed tree
     * @throws net.sf.saxon.trans.XPathException if the source cannot be read or parsed
     */

    public DocumentInfo buildDocument(Source source) throws XPathException {
        return super.buildDocument(source);
    }


    public ProxyReceiver makeDocumentProjector(PathMap.PathMapRoot map) {
        // The projector depends on the XQuery license, not the validation license.
        if (!isSchemaAware(Configuration.XQUERY)) {
            return super.makeDocumentProjector(map);
        } else {
            return new Projector(map);
        }
    }

    public Optimizer getOptimizer() {
        if (!isSchemaAware(52)) {
            return super.getOptimizer();
        } else {
            // Created once and cached in the inherited field after the license check passes.
            if (optimizer == null) {
                optimizer = new OptimizerSA(this);
            }
            return optimizer;
        }
    }

    public Source resolveSource(Source source, Configuration config) throws XPathException {
        if (!isSchemaAware(52)) {
            return super.resolveSource(source, config);
        } else {
            if (source instanceof PTreeSource) {
                return ((PTreeSource)source).load(this);
            } else {
                // On this path non-PTree sources are resolved against this configuration rather
                // than the one supplied.
                return super.resolveSource(source, this);
            }
        }
    }

    public Receiver makeEmitter(String clarkName, Controller controller) throws XPathException {
        // The name is tested first, so the license is consulted only when the ptree method is
        // requested.
        if (clarkName.equals("{http://saxon.sf.net/}ptree") && isSchemaAware(52)) {
            return new PTreeEmitter();
        } else {
            return super.makeEmitter(clarkName, controller);
        }
    }

}
