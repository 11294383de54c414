/*
 * Acts as a pass-through receiver in the validation pipeline that sends validation errors to an
 * ErrorListener and records whether any of them made the document invalid. reportValidationError
 * fills in a missing error code and location, and uses the pipeline's listener or else the
 * configuration's. It marks each error as reported so the same error is not delivered twice.
 * reportIfInvalid is called afterwards to turn the recorded flag into a single exception.
 */
package com.welromex.validate;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ValidationException;

/**
 * A pass-through Receiver used in the validation pipeline. It reports validation errors to the
 * pipeline's ErrorListener, remembers that the document is invalid, and raises the failure at
 * the end of the document.
 */

public abstract class ValidatingFilter extends ProxyReceiver {

    private String errorCode = null;
    private boolean invalid = false;

    /**
     * Get the configuration, which is always schema-aware in a validation pipeline
     */

    public SchemaAwareConfiguration getConfiguration() {
        // The cast throws ClassCastException if the pipeline was built with a configuration of
        // another class.
        return (SchemaAwareConfiguration)getPipelineConfiguration().getConfiguration();
    }

    /**
     * Set the error code to be given to validation errors (null means the default)
     */

    public void setErrorCode(String code) {
        errorCode = code;
    }

    public String getErrorCode() {
        return errorCode;
    }

    /**
     * Mark the document as invalid (or valid). Once set, the flag is kept by the caller.
     */

    public void setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    public boolean isInvalid() {
        return invalid;
    }

    /**
     * Report a validation error to the pipeline's ErrorListener. When the pipeline recovers from
     * validation errors, the error is only a warning; otherwise the document is marked invalid and
     * validation continues unless the listener throws.
     * @param err the error
     * @param isFatal true if the content being validated cannot be checked further
     * @param locationId the location of the error, used if the error has no locator
     */

    public void reportValidationError(ValidationException err, boolean isFatal, int locationId)
            throws XPathException {
        // An error that has already gone through a listener only marks the document invalid, so
        // the user sees no duplicate message.
        if (err.hasBeenReported()) {
            setInvalid(true);
            return;
        }
        PipelineConfiguration pipe = getPipelineConfiguration();
        // The filter's code is applied only when the error carries no code of its own, so a more
        // specific code is kept.
        if (errorCode != null && err.getErrorCodeLocalPart() == null) {
            err.setErrorCode(errorCode);
        }
        if (err.getLocator() == null) {
            // locationId is turned into a locator through the pipeline's location provider, which
            // gives the message its line and system ID.
            err.setLocator(ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider()));
        }
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // In recovery mode the error goes out as a warning and the invalid flag is left as it
            // was, so this error alone does not make reportIfInvalid fail.
            if (pipe.isRecoverFromValidationErrors()) {
                listener.warning(err);
            } else {
                setInvalid(true);
                listener.error(err);
            }
        } catch (TransformerException e) {
            // A listener that throws stops validation. Its exception is flagged as reported so
            // that callers further up do not report it again.
            ValidationException ve = (e instanceof ValidationException ? (ValidationException)e : new ValidationException(e));
            ve.setHasBeenReported();
            throw ve;
        }
        err.setHasBeenReported();
    }

    /**
     * If any validation error has been reported, throw a ValidationException saying that the
     * document is invalid
     */

    public void reportIfInvalid() throws XPathException {
        if (invalid) {
            ValidationException ve = new ValidationException(
                    "One or more validation errors were reported");
            if (errorCode != null) {
                ve.setErrorCode(errorCode);
            }
            // The summary is flagged as reported because the individual errors have already been
            // delivered.
            ve.setHasBeenReported();
            throw ve;
        }
    }
}
