/*
 * Parses one schema document into a linked tree, then processes it in three passes. Parse events
 * go through SchemaStripper into a LinkedTreeBuilder that uses a fresh SchemaNodeFactory, so the
 * tree holds SchemaElement objects for xs: elements. It also has no insignificant whitespace,
 * comments or processing instructions outside documentation. read checks that the outermost
 * element is xs:schema and gives it the compiler, the referrer and a new schema. It then runs
 * prepare, validate and postValidate over the whole tree, each pass finishing before the next
 * starts. getSource turns a schemaLocation into a Source that can then be passed to read.
 */
package com.welromex.sdoc;

import com.welromex.schema.SchemaCompiler;
import com.welromex.schema.SingleNamespaceSchema;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.IOException;

import javax.xml.transform.Source;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.om.Validation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.tree.LinkedTreeBuilder;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaURIResolver;
import net.sf.saxon.type.Type;

/**
 * Reads a schema document into a tree of SchemaElement nodes, and runs the three phases of
 * processing on it: prepareAttributes, validate and postValidate.
 */

public class SchemaReader {

    private SchemaReader() {
    }

    /**
     * Read and process one schema document
     * @param source the schema document
     * @param compiler the schema compiler, which receives errors and tracks the documents read
     * @param pipe the pipeline configuration used for parsing
     * @param referrer null for a top-level document; otherwise the xs:include or xs:redefine
     * element that refers to this document
     * @return the schema document, whose components have been added to its schema
     * @throws SchemaException if the document cannot be read or processing is abandoned. If
     * an IOException caused the failure, it is the cause of the exception.
     */

    public static SchemaDocument read(Source source, SchemaCompiler compiler,
                                      PipelineConfiguration pipe, SchemaElement referrer)
            throws SchemaException {
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)pipe.getConfiguration();
        String systemId = source.getSystemId();

        // A new factory for each call, so the id set it holds belongs to this document alone.
        SchemaNodeFactory factory = new SchemaNodeFactory(pipe, compiler);
        LinkedTreeBuilder builder = new LinkedTreeBuilder();
        builder.setPipelineConfiguration(pipe);
        builder.setNodeFactory(factory);
        // Line numbering gives each node a line number, so nodes passed to compiler.error can
        // locate the problem.
        builder.setLineNumbering(true);
        builder.setSystemId(systemId);
        // Events pass through the stripper before reaching the builder, so stripped content never
        // becomes nodes at all.
        SchemaStripper stripper = new SchemaStripper();
        stripper.setPipelineConfiguration(pipe);
        stripper.setUnderlyingReceiver(builder);

        // The compiler reports through the pipeline's error listener when one is set; otherwise
        // its own listener is left in place.
        if (pipe.getErrorListener() != null) {
            compiler.setErrorListener(pipe.getErrorListener());
        }
        // The mark covers the whole call, and the finally block below clears it even when an
        // exception escapes, so it never outlives this read.
        compiler.setBeingRead(systemId, true);
        try {
            try {
                // the schema document itself is never validated
                AugmentedSource as = AugmentedSource.makeAugmentedSource(source);
                as.setSchemaValidationMode(Validation.SKIP);
                // Parses the source and drives the tree build; any parse or build failure arrives
                // as an XPathException.
                new Sender(pipe).send(as, stripper, true);
            } catch (XPathException err) {
                // If an IOException lies in the cause chain, it becomes the cause of the
                // SchemaException, as the method contract promises; otherwise the XPathException
                // itself is the cause.
                Throwable io = findIOException(err);
                throw new SchemaException("Failed to read schema document " +
                        (systemId == null ? "" : systemId + ": ") + err.getMessage(),
                        (io == null ? (Throwable)err : io));
            }

            NodeInfo root = builder.getCurrentRoot();
            NodeInfo top = root;
            // A parsed file yields a document node, and its first element child is the candidate.
            // An element root without a document node is itself the candidate. With no root, or no
            // element child, top stays null and the check below fails.
            if (root != null && root.getNodeKind() == Type.DOCUMENT) {
                top = null;
                AxisIterator kids = root.iterateAxis(Axis.CHILD);
                while (true) {
                    NodeInfo kid = (NodeInfo)kids.next();
                    if (kid == null) break;
                    if (kid.getNodeKind() == Type.ELEMENT) {
                        top = kid;
                        break;
                    }
                }
            }
            // An instanceof test is enough because the factory creates XSDSchema only for an
            // element named schema in the XML Schema namespace.
            if (!(top instanceof XSDSchema)) {
                String message = "The outermost element of a schema document must be xs:schema" +
                        (systemId == null ? "" : " (" + systemId + ")");
                // The error goes to the compiler with the offending node, possibly null, as its
                // location; the exception then abandons processing.
                compiler.error(message, top);
                throw new SchemaException(message);
            }

            XSDSchema xsd = (XSDSchema)top;
            xsd.setSchemaCompiler(compiler);
            xsd.setReferrer(referrer);
            // Each document starts with a new schema of its own, into which the finished
            // components are collected.
            xsd.setSchema(new SingleNamespaceSchema(config, ""));

            // Whole-tree passes in sequence mean validate can rely on every element's attributes
            // having been prepared, including those of siblings and descendants, not just
            // ancestors.
            prepare(xsd);
            validate(xsd, compiler);
            postValidate(xsd, compiler);

            SchemaDocument doc = new SchemaDocument(xsd);
            // Registration under the systemId and the target namespace from xs:schema happens only
            // after all three passes return; an exception from any pass skips it.
            compiler.addSchemaDocument(systemId, xsd.getTargetNamespace(), doc);
            return doc;
        } finally {
            compiler.setBeingRead(systemId, false);
        }
    }

    /**
     * Resolve a schemaLocation through the configuration's schema URI resolver
     * @param baseURI the base URI of the referring element
     * @param schemaLocation the location as written
     * @param pipe the pipeline configuration (gives the configuration)
     * @param targetNamespace the expected target namespace, or null if not known
     * @return a Source for the schema document
     * @throws SchemaException if the location cannot be resolved
     */

    public static Source getSource(String baseURI, String schemaLocation,
                                   PipelineConfiguration pipe, String targetNamespace)
            throws SchemaException {
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)pipe.getConfiguration();
        SchemaURIResolver resolver = config.getSchemaURIResolver();
        Source[] sources;
        try {
            // The resolver takes an array of locations and may return several sources; only the
            // first is used.
            sources = resolver.resolve(targetNamespace, baseURI, new String[]{schemaLocation});
        } catch (XPathException err) {
            throw new SchemaException(err.getMessage(), err);
        }
        // A null array, an empty array or a null first entry all count as an unresolved location.
        if (sources == null || sources.length == 0 || sources[0] == null) {
            throw new SchemaException("Cannot resolve schema location " + schemaLocation);
        }
        return sources[0];
    }

    /**
     * Run prepareAttributes on every schema element, in pre-order. The content of plain
     * elements (xs:appinfo, xs:documentation, ...) is not visited.
     */

    private static void prepare(SchemaElement element) throws SchemaException {
        element.prepareAttributes();
        AxisIterator kids = element.iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo kid = (NodeInfo)kids.next();
            if (kid == null) break;
            if (kid instanceof SchemaElement) {
                prepare((SchemaElement)kid);
            }
        }
    }

    /**
     * Run validate on every schema element, in pre-order
     */

    private static void validate(SchemaElement element, SchemaCompiler compiler) throws SchemaException {
        element.validate(compiler);
        AxisIterator kids = element.iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo kid = (NodeInfo)kids.next();
            if (kid == null) break;
            if (kid instanceof SchemaElement) {
                validate((SchemaElement)kid, compiler);
            }
        }
    }

    /**
     * Run postValidate on every schema element, children before their parent, so that the
     * xs:schema element collects finished components
     */

    private static void postValidate(SchemaElement element, SchemaCompiler compiler) throws SchemaException {
        AxisIterator kids = element.iterateAxis(Axis.CHILD);
        while (true) {
            NodeInfo kid = (NodeInfo)kids.next();
            if (kid == null) break;
            if (kid instanceof SchemaElement) {
                postValidate((SchemaElement)kid, compiler);
            }
        }
        // Called after the loop, so the whole subtree is finished first; for example, an
        // xs:complexType inside xs:schema completes postValidate before xs:schema does.
        element.postValidate(compiler);
    }

    /**
     * Find an IOException in the chain of causes of an exception
     */

    private static IOException findIOException(Throwable e) {
        int depth = 0;
        // At most 20 links are followed, which ends the walk even if a chain of causes loops back
        // through several exceptions.
        while (e != null && depth++ < 20) {
            if (e instanceof IOException) {
                return (IOException)e;
            }
            Throwable next = e.getCause();
            // A SAXException can hold a wrapped exception without setting it as cause, so
            // getException is tried when getCause is empty.
            if (next == null && e instanceof org.xml.sax.SAXException) {
                next = ((org.xml.sax.SAXException)e).getException();
            }
            // An exception that names itself as its cause ends the walk at once.
            if (next == e) break;
            e = next;
        }
        // No IOException within the links walked gives null, and the caller then uses the original
        // exception as cause.
        return null;
    }

    /**
     * Removes whitespace-only text, comments and processing instructions from a schema document,
     * except within xs:appinfo and xs:documentation, whose content is kept as it is. It adds a
     * document node when an element is sent on its own.
     */

    private static class SchemaStripper extends ProxyReceiver {

        /**
         * Number of elements currently open.
         */
        private int depth = 0;
        /**
         * Depth of the outermost open xs:appinfo or xs:documentation, or -1 when none is open;
         * while it is 0 or more, everything passes through unchanged.
         */
        private int keepDepth = -1;
        /**
         * inDocument records that a document node is open; addedDocument records that the stripper
         * opened that node itself and so must close it.
         */
        private boolean inDocument = false;
        private boolean addedDocument = false;

        public void startDocument(int properties) throws XPathException {
            inDocument = true;
            super.startDocument(properties);
        }

        public void startElement(int nameCode, int typeCode, int locationId, int properties)
                throws XPathException {
            if (depth == 0 && !inDocument) {
                // an element (an inline schema) is sent: give the tree a document node
                super.startDocument(0);
                inDocument = true;
                addedDocument = true;
            }
            // The name pool fingerprint is the part of the name code that identifies the name; the
            // mask drops the other bits before comparing with the standard names.
            int fp = nameCode & NamePool.FP_MASK;
            // The keepDepth < 0 test keeps the outermost such element as the marker, so a nested
            // xs:documentation cannot reset it. Example: xs:schema, xs:annotation and xs:appinfo
            // open at depths 0, 1 and 2, so keepDepth becomes 2 and depth moves to 3.
            if (keepDepth < 0 && (fp == StandardNames.XS_APPINFO || fp == StandardNames.XS_DOCUMENTATION)) {
                keepDepth = depth;
            }
            depth++;
            super.startElement(nameCode, typeCode, locationId, properties);
        }

        public void endElement() throws XPathException {
            depth--;
            // Depth is decremented first, so closing that xs:appinfo brings depth back to 2, equal
            // to keepDepth, and keeping stops; closing any element inside it leaves depth at 3 or
            // more.
            if (depth == keepDepth) {
                keepDepth = -1;
            }
            super.endElement();
            // When the stripper supplied the document node, it closes it as soon as the outermost
            // element ends.
            if (depth == 0 && addedDocument) {
                super.endDocument();
            }
        }

        public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
            // Text with any non-whitespace character is always passed on; whitespace-only text is
            // passed only inside kept content.
            if (keepDepth >= 0 || chars.toString().trim().length() != 0) {
                super.characters(chars, locationId, properties);
            }
        }

        public void comment(CharSequence chars, int locationId, int properties) throws XPathException {
            // Outside kept content, comments and processing instructions are dropped entirely.
            if (keepDepth >= 0) {
                super.comment(chars, locationId, properties);
            }
        }

        public void processingInstruction(String target, CharSequence data, int locationId, int properties)
                throws XPathException {
            if (keepDepth >= 0) {
                super.processingInstruction(target, data, locationId, properties);
            }
        }
    }
}
