/* Part of the engine stand-in: the dynamic context supplied to a query run (context item, parameters). */
package net.sf.saxon.query;

import java.util.HashMap;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.URIResolver;

import net.sf.saxon.Configuration;
import net.sf.saxon.om.Item;
import net.sf.saxon.value.DateTimeValue;

/**
 * The context item, external parameters, resolvers and current date/time of a query run.
 */
public class DynamicQueryContext {

    private Configuration config;
    private Item contextItem;
    private HashMap parameters = new HashMap();
    private URIResolver uriResolver;
    private ErrorListener errorListener;
    private DateTimeValue currentDateTime;

    public DynamicQueryContext(Configuration config) {
        this.config = config;
        uriResolver = config.getURIResolver();
        errorListener = config.getErrorListener();
    }

    public void setContextItem(Item item) {
        contextItem = item;
    }

    public Item getContextItem() {
        return contextItem;
    }

    /**
     * Set an external parameter, by its name in Clark form.
     */
    public void setParameter(String expandedName, Object value) {
        parameters.put(expandedName, value);
    }

    public HashMap getParameters() {
        return parameters;
    }

    public void setURIResolver(URIResolver resolver) {
        uriResolver = resolver;
    }

    public URIResolver getURIResolver() {
        return uriResolver;
    }

    public void setErrorListener(ErrorListener listener) {
        errorListener = listener;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setCurrentDateTime(DateTimeValue dateTime) {
        currentDateTime = dateTime;
    }

    public DateTimeValue getCurrentDateTime() {
        return currentDateTime;
    }
}
