/* Part of the engine stand-in: the exception of dynamic and static errors, with an error code and location. */
package net.sf.saxon.trans;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.StructuredQName;

/**
 * An error with an optional error code (a QName, by default in the err namespace), location and
 * dynamic context.
 */
public class XPathException extends TransformerException {

    public static final String ERR_NS = "http://www.w3.org/2005/xqt-errors";

    private StructuredQName errorCode;
    private boolean isTypeError = false;
    private boolean hasBeenReported = false;
    private transient XPathContext context;

    public XPathException(String message) {
        super(message);
    }

    public XPathException(Throwable err) {
        super(err);
        if (err instanceof XPathException) {
            XPathException x = (XPathException)err;
            errorCode = x.errorCode;
            isTypeError = x.isTypeError;
            setLocator(x.getLocator());
        } else if (err instanceof TransformerException) {
            setLocator(((TransformerException)err).getLocator());
        }
    }

    public XPathException(String message, Throwable err) {
        super(message, err);
    }

    public XPathException(String message, SourceLocator locator) {
        super(message, locator);
    }

    public XPathException(String message, String errorCode) {
        super(message);
        setErrorCode(errorCode);
    }

    public XPathException(String message, String errorCode, XPathContext context) {
        super(message);
        setErrorCode(errorCode);
        this.context = context;
    }

    /**
     * Make an XPathException from any TransformerException, keeping it if it is one already.
     */
    public static XPathException makeXPathException(TransformerException err) {
        if (err instanceof XPathException) {
            return (XPathException)err;
        }
        if (err.getException() instanceof XPathException) {
            return (XPathException)err.getException();
        }
        return new XPathException(err);
    }

    /**
     * Set the error code: a local name in the err namespace.
     */
    public void setErrorCode(String code) {
        errorCode = (code == null ? null : new StructuredQName("err", ERR_NS, code));
    }

    public void setErrorCode(StructuredQName code) {
        errorCode = code;
    }

    public String getErrorCodeLocalPart() {
        return (errorCode == null ? null : errorCode.getLocalName());
    }

    public String getErrorCodeNamespace() {
        return (errorCode == null ? null : errorCode.getNamespaceURI());
    }

    public void setIsTypeError(boolean is) {
        isTypeError = is;
    }

    public void setXPathContext(XPathContext context) {
        this.context = context;
    }

    /**
     * Set the context if none is set yet.
     */
    public void maybeSetContext(XPathContext context) {
        if (this.context == null) {
            this.context = context;
        }
    }

    /**
     * Set the location if none is known yet.
     */
    public void maybeSetLocation(SourceLocator here) {
        if (here != null && (getLocator() == null || getLocator().getLineNumber() == -1)) {
            setLocator(here);
        }
    }

    /**
     * Mark the error as already reported to the error listener.
     */
    public void setHasBeenReported() {
        hasBeenReported = true;
    }

    public boolean hasBeenReported() {
        return hasBeenReported;
    }
}
