/* Part of the engine stand-in: the JAXP TransformerFactory (holds a Configuration; compiles no stylesheets). */
package net.sf.saxon;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.Source;
import javax.xml.transform.Templates;
import javax.xml.transform.Transformer;
import javax.xml.transform.URIResolver;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TemplatesHandler;
import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.XMLFilter;

/**
 * A TransformerFactory that holds a Configuration; the stand-in does not compile or run
 * stylesheets.
 */
public class TransformerFactoryImpl extends SAXTransformerFactory {

    private Configuration config;

    public TransformerFactoryImpl() {
        config = new Configuration();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("The engine stand-in does not compile or run stylesheets");
    }

    public Transformer newTransformer(Source source) {
        // This factory method and every other one for transformers, templates, handlers and
        // filters throws UnsupportedOperationException, whereas Saxon compiles the stylesheet.
        throw unsupported();
    }

    public Transformer newTransformer() {
        throw unsupported();
    }

    public Templates newTemplates(Source source) {
        throw unsupported();
    }

    public Source getAssociatedStylesheet(Source source, String media, String title, String charset) {
        throw unsupported();
    }

    public TransformerHandler newTransformerHandler(Source src) {
        throw unsupported();
    }

    public TransformerHandler newTransformerHandler(Templates templates) {
        throw unsupported();
    }

    public TransformerHandler newTransformerHandler() {
        throw unsupported();
    }

    public TemplatesHandler newTemplatesHandler() {
        throw unsupported();
    }

    public XMLFilter newXMLFilter(Source src) {
        throw unsupported();
    }

    public XMLFilter newXMLFilter(Templates templates) {
        throw unsupported();
    }

    public void setFeature(String name, boolean value) {
        // This stub rejects every feature name with UnsupportedOperationException, whereas JAXP
        // factories throw TransformerConfigurationException for unknown names.
        throw unsupported();
    }

    public boolean getFeature(String name) {
        // This stub always returns false, even for the SAX, DOM and stream features that Saxon's
        // factory reports as supported.
        return false;
    }

    public void setAttribute(String name, Object value) {
        config.setConfigurationProperty(name, value);
    }

    public Object getAttribute(String name) {
        return config.getConfigurationProperty(name);
    }

    public void setErrorListener(ErrorListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException("ErrorListener is null");
        }
        config.setErrorListener(listener);
    }

    public ErrorListener getErrorListener() {
        return config.getErrorListener();
    }

    public void setURIResolver(URIResolver resolver) {
        config.setURIResolver(resolver);
    }

    public URIResolver getURIResolver() {
        return config.getURIResolver();
    }
}
