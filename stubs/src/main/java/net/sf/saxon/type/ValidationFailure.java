/* Part of the engine stand-in: a failed lexical or facet check, reported without throwing. */
package net.sf.saxon.type;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.value.AtomicValue;

/**
 * Describes why a value is not valid against a type; makeException turns it into a ValidationException.
 */
public class ValidationFailure implements ConversionResult {

    private String message;
    private String errorCode;
    private int schemaPart = -1;
    private String constraintName;
    private String constraintClause;
    private SourceLocator locator;

    public ValidationFailure(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setConstraintReference(int schemaPart, String constraintName, String clause) {
        this.schemaPart = schemaPart;
        this.constraintName = constraintName;
        this.constraintClause = clause;
    }

    /**
     * The locator is kept by reference, not copied field by field as in Saxon, so a parser locator
     * read later through getSourceLocator or makeException gives its position at that time.
     */
    public void setSourceLocator(SourceLocator locator) {
        this.locator = locator;
    }

    public SourceLocator getSourceLocator() {
        return locator;
    }

    public ValidationException makeException() {
        ValidationException ve = new ValidationException(message);
        if (constraintName != null) {
            ve.setConstraintReference(schemaPart, constraintName, constraintClause);
        }
        if (errorCode != null) {
            ve.setErrorCode(errorCode);
        }
        if (locator != null) {
            ve.setSourceLocator(locator);
        }
        return ve;
    }

    public AtomicValue asAtomic() throws ValidationException {
        throw makeException();
    }

    public String toString() {
        return message;
    }
}
