/* Part of the engine stand-in: an instance document that is not valid against its schema. */
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.trans.XPathException;

/**
 * A validation error, with the schema constraint it breaks and the location in the instance.
 */
public class ValidationException extends XPathException {

    private int schemaPart = -1;
    private String constraintName;
    private String constraintClause;
    private String systemId;
    private int lineNumber = -1;
    private int columnNumber = -1;

    public ValidationException(String message) {
        super(message);
    }

    public ValidationException(String message, SourceLocator locator) {
        super(message);
        setSourceLocator(locator);
    }

    public ValidationException(Exception cause) {
        super(cause.getMessage() == null ? cause.toString() : cause.getMessage());
        initCause(cause);
        if (cause instanceof TransformerException) {
            setSourceLocator(((TransformerException)cause).getLocator());
        }
        if (cause instanceof XPathException) {
            setErrorCode(((XPathException)cause).getErrorCodeLocalPart());
        }
        if (cause instanceof ValidationException) {
            setConstraintReference((ValidationException)cause);
        }
    }

    /** Say which part of XML Schema (1 structures, 2 datatypes) and which constraint is broken */
    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.constraintClause = clause;
    }

    /** Copy the constraint reference of another exception */
    public void setConstraintReference(ValidationException e) {
        schemaPart = e.schemaPart;
        constraintName = e.constraintName;
        constraintClause = e.constraintClause;
    }

    /** A reference to the broken constraint in the XML Schema recommendation, or null */
    public String getConstraintReferenceMessage() {
        if (constraintName == null) {
            return null;
        }
        return "See http://www.w3.org/TR/xmlschema-" + (schemaPart == 2 ? 2 : 1) + "/#" + constraintName +
                (constraintClause == null ? "" : " clause " + constraintClause);
    }

    /** Record the location, copying it (parser locators change as parsing goes on) */
    public void setSourceLocator(SourceLocator locator) {
        if (locator == null) {
            return;
        }
        systemId = locator.getSystemId();
        lineNumber = locator.getLineNumber();
        columnNumber = locator.getColumnNumber();
        setLocator(new FixedLocator(systemId, lineNumber, columnNumber));
    }

    public String getSystemId() {
        return systemId;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }

    /** A location that does not change */
    private static class FixedLocator implements SourceLocator {
        private String systemId;
        private int line;
        private int column;

        FixedLocator(String systemId, int line, int column) {
            this.systemId = systemId;
            this.line = line;
            this.column = column;
        }

        public String getPublicId() {
            return null;
        }

        public String getSystemId() {
            return systemId;
        }

        public int getLineNumber() {
            return line;
        }

        public int getColumnNumber() {
            return column;
        }
    }
}
