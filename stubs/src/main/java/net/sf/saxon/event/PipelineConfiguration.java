/* Part of the engine stand-in: settings shared by the stages of one event pipeline. */
package net.sf.saxon.event;

import javax.xml.transform.ErrorListener;

import net.sf.saxon.Configuration;

/**
 * The configuration, error listener, host language and location provider of a pipeline.
 */
public class PipelineConfiguration {

    private Configuration config;
    private ErrorListener errorListener;
    private LocationProvider locationProvider;
    private int hostLanguage = Configuration.XSLT;
    private boolean recoverFromValidationErrors = false;

    public PipelineConfiguration() {
    }

    public Configuration getConfiguration() {
        return config;
    }

    public void setConfiguration(Configuration config) {
        this.config = config;
    }

    public ErrorListener getErrorListener() {
        return errorListener;
    }

    public void setErrorListener(ErrorListener errorListener) {
        this.errorListener = errorListener;
    }

    public LocationProvider getLocationProvider() {
        return locationProvider;
    }

    public void setLocationProvider(LocationProvider locationProvider) {
        this.locationProvider = locationProvider;
    }

    /**
     * Get the host language: 50 XSLT, 51 XQuery, 52 schema validation.
     */
    public int getHostLanguage() {
        return hostLanguage;
    }

    public void setHostLanguage(int hostLanguage) {
        this.hostLanguage = hostLanguage;
    }

    public boolean isRecoverFromValidationErrors() {
        return recoverFromValidationErrors;
    }

    public void setRecoverFromValidationErrors(boolean recover) {
        recoverFromValidationErrors = recover;
    }
}
