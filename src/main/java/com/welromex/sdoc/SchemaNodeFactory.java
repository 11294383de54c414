/*
 * Builds the nodes of a schema document's tree as it is parsed: the tree builder calls
 * makeElementNode for each element. Elements in the XML Schema namespace get a SchemaElement
 * subclass chosen by local name, and everything else gets a plain ElementImpl. Each schema element
 * made here is given a reference back to this factory. Through it, the element reaches the
 * pipeline configuration, the schema compiler and the single set of id values. The id set is never
 * cleared, so it spans every element built through one factory; SchemaReader creates a new factory
 * for each document it reads.
 */
package com.welromex.sdoc;

import com.welromex.schema.Facet;
import com.welromex.schema.SchemaCompiler;

import java.util.HashSet;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.tree.ElementImpl;
import net.sf.saxon.tree.NodeFactory;

/**
 * The node factory used when a schema document is built: it makes the SchemaElement subclass
 * for each xs: element name, and a plain element for the rest (for example the content of
 * xs:appinfo and xs:documentation).
 */

public class SchemaNodeFactory implements NodeFactory {

    /**
     * The XML Schema namespace; only an element whose URI equals it exactly can become a
     * SchemaElement subclass.
     */
    private static final String XS = "http://www.w3.org/2001/XMLSchema";

    private PipelineConfiguration pipe;
    private SchemaCompiler compiler;
    /**
     * Shared by every schema element this factory makes, so all elements of one document add to
     * and read the same set through getIds.
     */
    private HashSet ids = new HashSet();

    public SchemaNodeFactory(PipelineConfiguration pipe, SchemaCompiler compiler) {
        this.pipe = pipe;
        this.compiler = compiler;
    }

    public PipelineConfiguration getPipelineConfiguration() {
        return pipe;
    }

    public SchemaCompiler getSchemaCompiler() {
        return compiler;
    }

    /**
     * Get the set of id attribute values used in the schema document so far
     */

    HashSet getIds() {
        return ids;
    }

    /**
     * Make an element node for a name
     * @param nameCode the name code of the element
     * @return a SchemaElement for a recognized xs: element, otherwise a plain ElementImpl
     */

    public ElementImpl makeElementNode(int nameCode) {
        // The name code is decoded through the configuration's name pool, the same pool that
        // produced it during parsing.
        NamePool pool = pipe.getConfiguration().getNamePool();
        SchemaElement e = null;
        if (XS.equals(pool.getURI(nameCode))) {
            String local = pool.getLocalName(nameCode);
            if (local.equals("schema")) {
                e = new XSDSchema();
            } else if (local.equals("annotation")) {
                e = new XSDAnnotation();
            } else if (local.equals("element")) {
                e = new XSDElement();
            } else if (local.equals("attribute")) {
                e = new XSDAttribute();
            } else if (local.equals("complexType")) {
                e = new XSDComplexType();
            } else if (local.equals("simpleType")) {
                e = new XSDSimpleType();
            } else if (local.equals("attributeGroup")) {
                e = new XSDAttributeGroup();
            } else if (local.equals("group")) {
                e = new XSDGroup();
            } else if (local.equals("import")) {
                e = new XSDImport();
            } else if (local.equals("include")) {
                e = new XSDInclude();
            } else if (local.equals("redefine")) {
                e = new XSDRedefine();
            } else if (local.equals("notation")) {
                e = new XSDNotation();
            } else if (local.equals("list")) {
                e = new XSDList();
            } else if (local.equals("simpleContent")) {
                e = new XSDSimpleContent();
            } else if (local.equals("any")) {
                e = new XSDAny();
            } else if (local.equals("anyAttribute")) {
                e = new XSDAnyAttribute();
            } else if (local.equals("assert")) {
                e = new XSDAssert();
            } else if (local.equals("alternative")) {
                e = new XSDAlternative();
            } else if (local.equals("sequence") || local.equals("choice") || local.equals("all")) {
                e = new XSDCompositor();
            } else if (local.equals("complexContent")) {
                e = new XSDComplexContent();
            } else if (local.equals("restriction") || local.equals("extension")) {
                e = new XSDDerivation();
            } else if (local.equals("union")) {
                e = new XSDUnion();
            } else if (local.equals("key") || local.equals("keyref") || local.equals("unique")) {
                e = new XSDIdentityConstraint();
            } else if (local.equals("selector") || local.equals("field")) {
                e = new XSDSelector();
            } else if (Facet.isFacetName(local) && !local.equals(Facet.ASSERT)) {
                e = new XSDFacet();
            }
        }
        // Unrecognized names in the schema namespace and all elements in other namespaces become
        // plain nodes with no factory reference; SchemaReader's passes skip them because they are
        // not SchemaElements.
        if (e == null) {
            return new ElementImpl();
        }
        // The back-reference is the element's only route here to the compiler and the shared id
        // set, so it is set before the node is returned to the builder.
        e.setSchemaNodeFactory(this);
        return e;
    }
}
