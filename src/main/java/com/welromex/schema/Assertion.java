package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.sxpath.XPathExpression;
import net.sf.saxon.sxpath.XPathVariable;
import net.sf.saxon.trans.XPathException;

/**
 * This represents a single assertion appearing (in a global schema component or inline) under an assert element.
 */
public class Assertion extends SchemaStructure implements SerializableSchemaComponent {

    /**
     * A compiled XPath condition, plus the static context needed to write it back out in
     * serialize().
     */
    private XPathExpression condition;
    private XPathVariable valueVariable;
    private String conditionText;
    private NamespaceResolver namespaceContext;
    private String baseURI;
    private String defaultNamespace;

    /**
     * Create an assertion
     * @param config the Saxon configuration
     * @param condition the parsed XPath expression
     * @param valueVariable the $value variable referenced in the assertion
     * @param text the original text of the XPath expression
     */

    public Assertion(SchemaAwareConfiguration config, XPathExpression condition, XPathVariable valueVariable, String text) {
        // The namespace context, base URI and default namespace are not set here. They are
        // supplied afterwards through the setters.
        super.setConfiguration(config);
        this.condition = condition;
        this.valueVariable = valueVariable;
        this.conditionText = text;
    }

    public XPathExpression getCondition() {
        return condition;
    }

    public XPathVariable getValueVariable() {
        return valueVariable;
    }

    public String getConditionText() {
        return conditionText;
    }

    /**
     * Set the default element namespace
     * @param namespace the namespace URI to be used as the default
     */
    public void setDefaultElementNamespace(String namespace) {
        defaultNamespace = namespace;
    }

    /**
     * Get the default element namespace
     * @return the default namespace, if set using setDefaultElementNamespace()
     */
    public String getDefaultElementNamespace() {
        return defaultNamespace;
    }

    /**
     * Set the namespace context of the assertion
     * @param resolver This interface provides methods for identifying which prefixes are
     * bound to which namespace URIs in a particular context.
     */
    public void setNamespaceContext(NamespaceResolver resolver) {
        this.namespaceContext = resolver;
    }

    /**
     * Get the namespace context
     * @return a NamespaceResolver object which represents the namespace context
     */

    public NamespaceResolver getNamespaceContext() {
        return namespaceContext;
    }

    public void setBaseURI(String baseURI) {
        this.baseURI = baseURI;
    }

    public String getBaseURI() {
        return baseURI;
    }

    /**
     * Equality and hashing depend only on the compiled internal expression, so the two stay
     * consistent with each other. Two assertions with the same expression but different base URIs
     * or namespace contexts compare equal. condition must be non-null.
     */
    public int hashCode() {
        return condition.getInternalExpression().hashCode();
    }

    public boolean equals(Object other) {
        return other instanceof Assertion &&
                condition.getInternalExpression().equals(((Assertion)other).condition.getInternalExpression());
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement("assertion");
        // The namespace context is written before the test attribute, so that prefixes in the
        // condition text can be resolved when it is read back.
        serializer.emitNamespaceContext(getNamespaceContext());
        serializer.emitAttribute("test", getConditionText());
        serializer.emitAttribute("defaultNamespace", defaultNamespace);
        serializer.emitAttribute("xml:base", getBaseURI());
        serializer.endElement();
    }


}
