/*
 * Coordinates the loading of schema documents. readSchema, readMultipleSchemas and
 * readInlineSchema obtain SchemaDocuments through SchemaReader and pass each one to validate,
 * which runs the PreparedSchema's own checks and then elaborates and compiles its components.
 * Errors go through error, which counts them. The count is never reset, so once any error has been
 * reported every later validate call fails at once. beingRead and documents record system
 * identifiers so callers can detect documents that are in progress or already loaded.
 */
package com.welromex.schema;

import com.welromex.sdoc.SchemaDocument;
import com.welromex.sdoc.SchemaReader;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationException;

/**
 * Drives the compilation of schema documents: reading them (through SchemaReader), fixing up
 * and validating the components, and adding the schema to the configuration. It reports
 * errors to the ErrorListener and counts them, and it tracks which schema documents are
 * loaded or being read.
 */

public class SchemaCompiler {

    private SchemaAwareConfiguration config;
    private int languageVersion = Configuration.XSD10;
    private ErrorListener errorListener;
    /**
     * Incremented by every call to error, including calls whose listener then throws.
     */
    private int errorCount = 0;
    /**
     * Holds the system identifiers of documents currently being read; null identifiers are never
     * stored.
     */
    private Set beingRead = new HashSet(10);
    /**
     * Only documents with a non-null system identifier are kept, and a later document with the
     * same identifier replaces the earlier one.
     */
    private Map documents = new HashMap(10);      // systemId -> SchemaDocument
    /**
     * Set by validate only while it runs, or by setSchema; validate restores whatever value was
     * there before.
     */
    private PreparedSchema schema;                // the schema being compiled

    public SchemaCompiler(SchemaAwareConfiguration config) {
        this.config = config;
    }

    public SchemaAwareConfiguration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public void setLanguageVersion(int version) {
        languageVersion = version;
    }

    public int getLanguageVersion() {
        return languageVersion;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    /**
     * Get the ErrorListener: the one set on this compiler, else the configuration's
     */

    public ErrorListener getErrorListener() {
        return (errorListener != null ? errorListener : config.getErrorListener());
    }

    /**
     * Get the schema whose components are being fixed up and validated (null if none)
     */

    public PreparedSchema getSchema() {
        return schema;
    }

    public void setSchema(PreparedSchema schema) {
        this.schema = schema;
    }

    /**
     * Report an error in the schema. Processing continues unless the ErrorListener throws.
     * @param loc the location of the error, or null
     * @throws SchemaException if the ErrorListener decides to stop
     */

    public void error(String message, SourceLocator loc) throws SchemaException {
        // The error is counted before the listener sees it, so the count includes it even when the
        // listener aborts compilation.
        errorCount++;
        SchemaException err = new SchemaException(message, loc);
        try {
            getErrorListener().error(err);
        } catch (TransformerException e) {
            // A SchemaException from the listener propagates unchanged. Any other
            // TransformerException is wrapped, so callers only ever see SchemaException.
            if (e instanceof SchemaException) {
                throw (SchemaException)e;
            }
            throw new SchemaException(e);
        }
    }

    /**
     * Report a warning. Exceptions thrown by the ErrorListener are ignored.
     */

    public void warning(String message, SourceLocator loc) {
        // Warnings are not counted, so they never make validate fail.
        try {
            getErrorListener().warning(new SchemaException(message, loc));
        } catch (TransformerException e) {
            // ignore
        }
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setBeingRead(String systemId, boolean reading) {
        // A null identifier is ignored here, and isBeingRead(null) is always false.
        if (systemId == null) {
            return;
        }
        if (reading) {
            beingRead.add(systemId);
        } else {
            beingRead.remove(systemId);
        }
    }

    public boolean isBeingRead(String systemId) {
        return systemId != null && beingRead.contains(systemId);
    }

    /**
     * targetNamespace is not stored. getExistingSchemaDocument compares against the document's own
     * target namespace instead.
     */
    public void addSchemaDocument(String systemId, String targetNamespace, SchemaDocument doc) {
        if (systemId != null) {
            documents.put(systemId, doc);
        }
    }

    /**
     * Find a schema document already loaded from a location (matched against the end of the
     * system identifiers) with a given target namespace
     * @return the document, or null if none has been loaded
     */

    public SchemaDocument getExistingSchemaDocument(String schemaLocation, String targetNamespace) {
        if (schemaLocation == null) {
            return null;
        }
        // On both sides, an absent namespace and the empty string count as the same.
        String ns = (targetNamespace == null ? "" : targetNamespace);
        for (Iterator iter = documents.entrySet().iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry)iter.next();
            String sysId = (String)e.getKey();
            // A stored identifier file:/a/b/types.xsd matches the location types.xsd or
            // b/types.xsd, but not ypes.xsd, because the suffix must begin after a slash. When
            // several stored documents qualify, HashMap iteration order decides which one is
            // returned.
            if (sysId.equals(schemaLocation) || sysId.endsWith("/" + schemaLocation)) {
                SchemaDocument doc = (SchemaDocument)e.getValue();
                String docNs = doc.getTargetNamespace();
                if (ns.equals(docNs == null ? "" : docNs)) {
                    return doc;
                }
            }
        }
        return null;
    }

    /**
     * Read a schema document from a location and add its components to the configuration
     * @return the target namespace of the schema document
     */

    public String readSchema(PipelineConfiguration pipe, String baseURI, String schemaLocation, String expected)
            throws SchemaException {
        // checkExpected is reached only after validate has succeeded, so a wrong target namespace
        // is reported only for a document that has already compiled cleanly.
        Source source = SchemaReader.getSource(baseURI, schemaLocation, pipe, expected);
        SchemaDocument doc = SchemaReader.read(source, this, pipe, null);
        validate(doc);
        checkExpected(doc, expected);
        return doc.getTargetNamespace();
    }

    public void readMultipleSchemas(PipelineConfiguration pipe, String baseURI, Collection locations, String expected)
            throws SchemaException {
        // Stops at the first document that throws. Every location is checked against the same
        // expected namespace.
        for (Iterator iter = locations.iterator(); iter.hasNext();) {
            readSchema(pipe, baseURI, (String)iter.next(), expected);
        }
    }

    /**
     * Read the xs:schema elements found in a document (for example a WSDL document)
     * @return the target namespace of the last schema read
     */

    public String readInlineSchema(NodeInfo root, String expected, ErrorListener listener)
            throws SchemaException {
        // A supplied listener replaces this compiler's listener for all later calls too, not only
        // this one.
        if (listener != null) {
            errorListener = listener;
        }
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(getErrorListener());
        List schemas = new ArrayList(2);
        // Descendant-or-self includes the root itself as well as any xs:schema nested inside
        // another element.
        AxisIterator iter = root.iterateAxis(Axis.DESCENDANT_OR_SELF);
        while (true) {
            NodeInfo node = (NodeInfo)iter.next();
            if (node == null) {
                break;
            }
            // The mask removes the prefix part of the name code, so xs:schema is recognised
            // whatever prefix the document binds to the namespace.
            if (node.getNodeKind() == Type.ELEMENT && (node.getFingerprint() & NamePool.FP_MASK) == StandardNames.XS_SCHEMA) {
                schemas.add(node);
            }
        }
        if (schemas.isEmpty()) {
            throw new SchemaException("No xs:schema element found in the document");
        }
        String ns = null;
        // Each schema is read, validated and checked in document order, and the first failure
        // aborts the remaining ones.
        for (int i = 0; i < schemas.size(); i++) {
            SchemaDocument doc = SchemaReader.read((NodeInfo)schemas.get(i), this, pipe, null);
            validate(doc);
            checkExpected(doc, expected);
            ns = doc.getTargetNamespace();
        }
        return ns;
    }

    private void checkExpected(SchemaDocument doc, String expected) throws SchemaException {
        // A null expected value skips the check. An empty string requires a document without a
        // target namespace; for example, expected "" accepts a document whose getTargetNamespace()
        // is null.
        if (expected != null) {
            String ns = doc.getTargetNamespace();
            if (!expected.equals(ns == null ? "" : ns)) {
                throw new SchemaException("The schema document at " + doc.getSystemId() +
                        " has the wrong target namespace: expected " +
                        (expected.length() == 0 ? "no namespace" : expected));
            }
        }
    }

    /**
     * Fix up, validate and compile the components of a schema document that has been read,
     * and add them to the configuration
     * @throws SchemaException if the schema is invalid
     */

    public void validate(SchemaDocument doc) throws SchemaException {
        // Any error already reported through this compiler blocks validation before the document's
        // components are touched.
        if (errorCount > 0) {
            throw new SchemaException("The schema document is invalid: " + errorCount +
                    (errorCount == 1 ? " error was" : " errors were") + " reported");
        }
        PreparedSchema ps = doc.getSchema();
        // The old value is saved here and restored in finally, so a failing or nested validate
        // leaves getSchema as it was.
        PreparedSchema previous = schema;
        schema = ps;
        try {
            boolean ok;
            try {
                ok = ps.validate(this);
            } catch (ValidationException e) {
                // The exception becomes a counted error. If the listener aborts, its
                // SchemaException leaves validate instead.
                error(e.getMessage(), null);
                ok = false;
            }
            // Components are elaborated and compiled only when the checks passed. Errors reported
            // during compilation still make the following test throw.
            if (ok && errorCount == 0) {
                compileComponents(ps);
            }
            if (!ok || errorCount > 0) {
                throw new SchemaException("The schema is invalid: " + errorCount +
                        (errorCount == 1 ? " error was" : " errors were") + " reported");
            }
        } finally {
            schema = previous;
        }
    }

    /**
     * Elaborate the components and compile the content models of the complex types
     */

    private void compileComponents(PreparedSchema ps) throws SchemaException {
        // Every type, element declaration and attribute declaration is elaborated before any
        // content model is compiled.
        for (Iterator iter = ps.iterateTypes(); iter.hasNext();) {
            SchemaType t = (SchemaType)iter.next();
            if (t instanceof UserSchemaComponent) {
                ((UserSchemaComponent)t).elaborate(this);
            }
        }
        for (Iterator iter = ps.iterateElementDeclarations(); iter.hasNext();) {
            ((ElementDecl)iter.next()).elaborate(this);
        }
        for (Iterator iter = ps.iterateAttributeDeclarations(); iter.hasNext();) {
            ((AttributeDecl)iter.next()).elaborate(this);
        }
        for (Iterator iter = ps.iterateTypes(); iter.hasNext();) {
            Object t = iter.next();
            if (t instanceof UserComplexType) {
                ((UserComplexType)t).compile(this);
            }
        }
        // Also covers types reached through element declarations. A complex type found both here
        // and in iterateTypes has compile called once for each route.
        for (Iterator iter = ps.iterateElementDeclarations(); iter.hasNext();) {
            SchemaType t = ((ElementDecl)iter.next()).getType();
            if (t instanceof UserComplexType) {
                ((UserComplexType)t).compile(this);
            }
        }
        // The particles of each named model group are compiled one by one; a definition without a
        // group is skipped.
        for (Iterator iter = ps.iterateModelGroups(); iter.hasNext();) {
            ModelGroup g = ((ModelGroupDefinition)iter.next()).getModelGroup();
            if (g != null) {
                for (Iterator pi = g.iterateParticles(); pi.hasNext();) {
                    ((Particle)pi.next()).compile(this);
                }
            }
        }
    }

    /**
     * Type-check the paths of the identity constraints. They are compiled when read, so
     * nothing remains to be done.
     */

    public void typeCheckIdentityConstraints() throws SchemaException {
    }
}
