/* Part of the engine stand-in: the run-time state of one query or transformation run. */
package net.sf.saxon;

import java.util.HashMap;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.URIResolver;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.KeyManager;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.DateTimeValue;

/**
 * Holds what one run needs: configuration, executable, parameters, error listener, keys.
 */
public class Controller {

    private Configuration config;
    private Executable executable;
    private ErrorListener errorListener;
    private URIResolver uriResolver;
    private HashMap parameters = new HashMap();
    private Properties outputProperties = new Properties();
    private Item initialContextItem;
    private DateTimeValue currentDateTime;
    private KeyManager keyManager;
    private Object bindery = new HashMap();

    public Controller(Configuration config) {
        this.config = config;
        errorListener = config.getErrorListener();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setExecutable(Executable executable) {
        this.executable = executable;
    }

    /**
     * Get the store of global variable values.
     */
    public Object getBindery() {
        // Saxon's Controller returns a Bindery holding the values of global variables; this stub
        // returns a plain HashMap that nothing here fills.
        return bindery;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ErrorListener listener) {
        if (listener != null) {
            errorListener = listener;
        }
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
    }

    public URIResolver getURIResolver() {
        return (uriResolver == null ? config.getURIResolver() : uriResolver);
    }

    public KeyManager getKeyManager() {
        if (keyManager == null) {
            keyManager = new KeyManager(config);
        }
        return keyManager;
    }

    public Properties getOutputProperties() {
        return new Properties(outputProperties);
    }

    public void setParameter(String expandedName, Object value) {
        parameters.put(expandedName, value);
    }

    public void setInitialContextItem(Item item) {
        initialContextItem = item;
    }

    public void setCurrentDateTime(DateTimeValue dateTime) throws XPathException {
        // This stub stores any value, even one without a timezone, whereas Saxon rejects a
        // date-time with no timezone by throwing an XPathException.
        currentDateTime = dateTime;
    }

    /**
     * Make the global parameters known to the run; the stand-in keeps them in the parameter map.
     */
    public void defineGlobalParameters() {
    }

    /**
     * Evaluate the global variables before the run; the stand-in evaluates them when first used.
     */
    public void preEvaluateGlobals(XPathContextMajor context) throws XPathException {
    }

    public XPathContextMajor newXPathContext() {
        return new XPathContextMajor(this);
    }

    public PipelineConfiguration makePipelineConfiguration() {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(errorListener);
        return pipe;
    }

    public void reportFatalError(XPathException err) {
        if (!err.hasBeenReported()) {
            try {
                errorListener.fatalError(err);
            } catch (javax.xml.transform.TransformerException e) {
                // already reported
            }
            err.setHasBeenReported();
        }
    }
}
