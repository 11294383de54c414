/* Part of the engine stand-in: the JAXP XPathFactory (holds a Configuration; evaluates no XPath). */
package net.sf.saxon.xpath;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;
import javax.xml.xpath.XPathFunctionResolver;
import javax.xml.xpath.XPathVariableResolver;

import net.sf.saxon.Configuration;

/**
 * An XPathFactory that holds a Configuration, made by makeConfiguration() unless supplied;
 * the stand-in does not compile or evaluate XPath.
 */
public class XPathFactoryImpl extends XPathFactory {

    private Configuration config;
    private XPathVariableResolver variableResolver;
    private XPathFunctionResolver functionResolver;

    public XPathFactoryImpl() {
        config = makeConfiguration();
    }

    public XPathFactoryImpl(Configuration config) {
        this.config = config;
    }

    /**
     * Make the Configuration of a new factory; a subclass may make a schema-aware one.
     */
    protected Configuration makeConfiguration() {
        return new Configuration();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public boolean isObjectModelSupported(String model) {
        // Saxon also accepts its own object model URIs here.
        return model.equals(XPathFactory.DEFAULT_OBJECT_MODEL_URI);
    }

    public void setFeature(String name, boolean value) {
        // This stub throws for every feature, whereas JAXP requires secure processing to be
        // supported.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate XPath");
    }

    public boolean getFeature(String name) {
        return false;
    }

    public void setXPathVariableResolver(XPathVariableResolver resolver) {
        variableResolver = resolver;
    }

    public void setXPathFunctionResolver(XPathFunctionResolver resolver) {
        functionResolver = resolver;
    }

    public XPath newXPath() {
        // This stub always throws, where Saxon returns a working XPath evaluator.
        throw new UnsupportedOperationException("The engine stand-in does not evaluate XPath");
    }
}
