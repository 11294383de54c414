/*
 * Represents one conditional type assignment: a compiled XPath test with its source text, the
 * static context it was written in, and a reference to the type to assign. matches evaluates the
 * test against an element node, and getType resolves the reference to the type to use when the
 * test holds. serialize writes the test text, namespace context, default namespace and base URI
 * rather than the compiled expression, so the setters must be called for the exported form to be
 * complete.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.sxpath.XPathDynamicContext;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;

/**
 * An XSD 1.1 conditional type assignment (xs:alternative): a test expression and the type
 * to be used when the test is true. An alternative without a test always applies.
 */

public class TypeAlternative extends SchemaStructure implements SerializableSchemaComponent {

    /**
     * Null means no test was given; matches then returns true without evaluating anything.
     */
    private XPathExpression test;
    /**
     * The source form of the test; serialize emits this, never the compiled expression.
     */
    private String testText;
    private NamespaceResolver namespaceContext;
    private String defaultElementNamespace;
    private String baseURI;
    private TypeReference typeReference;

    public TypeAlternative(SchemaAwareConfiguration config, XPathExpression test, String testText) {
        setConfiguration(config);
        this.test = test;
        this.testText = testText;
    }

    public XPathExpression getTest() {
        return test;
    }

    public String getTestText() {
        return testText;
    }

    public void setNamespaceContext(NamespaceResolver resolver) {
        namespaceContext = resolver;
    }

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setDefaultElementNamespace(String uri) {
        defaultElementNamespace = uri;
    }

    public String getDefaultElementNamespace() {
        return defaultElementNamespace;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    public void setTypeReference(TypeReference ref) {
        typeReference = ref;
    }

    public TypeReference getTypeReference() {
        return typeReference;
    }

    public SchemaType getType() {
        // Null when no reference was set; otherwise TypeReference.getTarget may throw if the type
        // name is still unresolved.
        return (typeReference == null ? null : typeReference.getTarget());
    }

    /**
     * Test whether this alternative applies to an element (given as a node holding the
     * element with its attributes). An alternative without a test always applies.
     */

    public boolean matches(NodeInfo element) throws XPathException {
        if (test == null) {
            return true;
        }
        // The element node becomes the context item, so a test such as @kind = 'x' reads the
        // element's own attributes.
        XPathDynamicContext context = test.createDynamicContext(element);
        // The effective boolean value decides: an empty result is false, a non-empty node sequence
        // is true.
        return ExpressionTool.effectiveBooleanValue(test.iterate(context));
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("alternative");
        serializer.emitNamespaceContext(namespaceContext);
        serializer.emitAttribute("test", testText);
        serializer.emitAttribute("type", serializer.getTypeLink(getType()));
        serializer.emitAttribute("defaultNamespace", defaultElementNamespace);
        serializer.emitAttribute("xml:base", baseURI);
        serializer.endElement();
    }
}
