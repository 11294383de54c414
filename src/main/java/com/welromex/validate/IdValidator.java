package com.welromex.validate;

import java.util.HashSet;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;

import net.sf.saxon.Configuration;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.SaxonLocator;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.number.AbstractNumberer;
import net.sf.saxon.number.Numberer_en;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.sort.IntToIntHashMap;
import net.sf.saxon.sort.IntToIntMap;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.Whitespace;

/**
* This class implements validation of ID values to ensure they are unique (or, for IDREF and IDREFS,
 * to check that they match some ID value).
*/


public class IdValidator extends ProxyReceiver
{

    private ConstraintChecker constraintChecker;

    /**
     * IDs seen so far, compared by trimmed value. A second occurrence of the same value raises an
     * error at that point.
     */
    private HashSet idValues = new HashSet(100);
    /**
     * IDREF targets not yet matched by an ID. A reference may come before its ID: the entry is
     * removed when the ID appears, and anything left at close is reported.
     */
    private HashSet unresolvedRefs = new HashSet(100);
    /**
     * Only one element's content is tracked at a time. Any start tag resets this, so text is
     * collected only for the most recently started element.
     */
    private int currentElementType = -1;    // -1 = not in an element being validated
                                            // values 560, 561, 562 are ID, IDREF, IDREFS
    private FastStringBuffer buffer = new FastStringBuffer(100);

    private IntToIntMap typeCache = new IntToIntHashMap(20);
    private long textLocationId = 0;

    public IdValidator() {
        // The miss value must be -1 because classifyType treats -1 as "not yet classified".
        // Classifications are always 560, 561, 562 or 630, never -1.
        typeCache = new IntToIntHashMap(20);
        typeCache.setDefaultValue(-1);
    }

    /**
     * Set the ConstraintChecker that is marked invalid when a validation error is reported
     * @param checker the ConstraintChecker
     */

    public void setConstraintChecker(ConstraintChecker checker) {
        constraintChecker = checker;
    }

    /**
     * Handle an element-start event. If the element's type is ID, IDREF or IDREFS,
     * its character content is collected for checking at the end tag.
     *
     * @param nameCode integer representing element name
     * @param typeCode integer representing the element's type annotation
     * @param locationId integer providing information about the element's location
     * @param properties bit-significant flags indicating any special information
     * to the Receiver
     */

    public void startElement(int nameCode, int typeCode, int locationId, int properties)
                throws XPathException {
        int tc = classifyType(typeCode);
        if (tc == StandardNames.XS_ID ||
                tc == StandardNames.XS_IDREF ||
                tc == StandardNames.XS_IDREFS) {
            currentElementType = tc;
            buffer.setLength(0);
        } else {
            currentElementType = -1;
        }
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * Handle a character data event. This is buffered, and it is checked when the end tag for the containing
     * element is reached.
     * @param chars a CharSequence holding the characters
     */

    public void characters(CharSequence chars, int locationId, int properties) throws XPathException {
        if (currentElementType > 0) {
            buffer.append(chars);
        }
        nextReceiver.characters(chars, locationId, properties);
        // Remembers the last text location so that an error found at the end tag points at the
        // content rather than the start tag.
        textLocationId = locationId;
    }

    /**
     * Handle an element end event. If the element is of type ID, IDREF or IDREFS, the buffered
     * character content is checked.
     */

    public void endElement() throws XPathException {
        if (currentElementType > 0) {
            checkValue(currentElementType, buffer, textLocationId);
        }
        // Reset so that text following this end tag is not appended to the buffer.
        currentElementType = -1;
        nextReceiver.endElement();
    }

    /**
     * Check an attribute. The attribute value is checked if its type annotation is ID, IDREF or IDREFS.
     * @param nameCode the attribute name code
     * @param typeCode the attribute's type annotation
     * @param value the attribute value
     */

    public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
            throws XPathException {
        // Every attribute goes through checkValue, which ignores types other than the three ID
        // types.
        checkValue(typeCode, value, locationId);
        nextReceiver.attribute(nameCode, typeCode, value, locationId, properties);
    }

    /**
     * Classify a schema type as being xs:ID, xs:IDREF, xs:IDREFS (or derived from one of these),
     * or none of these. Results for user-defined types are cached.
     * @param fingerprint identifies the type
     * @return 560 for ID, 561 for IDREF, 562 for IDREFS, or 630 for any other type
     */

    private int classifyType(int fingerprint) {
        switch (fingerprint) {
            case StandardNames.XS_ID:
            case StandardNames.XS_IDREF:
            case StandardNames.XS_IDREFS:
                return fingerprint;
            default:
                // Fingerprints below 1023 are treated as built-in types and classified without any
                // lookup.
                if (fingerprint < 1023) {
                    return 630;                    // other built-in types
                } else {
                    // A user-defined type is classified by following its base type chain until a
                    // built-in fingerprint is reached. The result is cached, so each type is
                    // resolved once; a type unknown to the configuration counts as 630.
                    int value = typeCache.get(fingerprint);
                    if (value == -1) {
                        SchemaType st = getConfiguration().getSchemaType(fingerprint);
                        int fp = (st == null ? 630 : classifyBaseType(st));
                        typeCache.put(fingerprint, fp);
                        return fp;
                    }
                    return value;
                }
        }
    }

    /**
     * Classify a user-defined type by walking its base types as objects (a redefined type has
     * the same fingerprint as its base)
     */

    private int classifyBaseType(SchemaType st) {
        while (st != null && st.getFingerprint() >= 1023) {
            st = st.getBaseType();
        }
        return (st == null ? 630 : classifyType(st.getFingerprint()));
    }

    /**
     * Check a string value against a plain ID or an IDREF.
     * @param typeCode the type against which the value is being validated
     * @param value the value to be checked
     * @throws ValidationException if an ID value is not unique
     */


    private void checkValue(int typeCode, CharSequence value, long locationId)
        throws XPathException
    {
        // Only the low 20 bits identify the type, so the higher bits are masked off before
        // classifying.
        int code = classifyType(typeCode & NamePool.FP_MASK);
        if (code == StandardNames.XS_ID) {
            // Values are compared after trimming, so " a " and "a" count as the same ID.
            String id = Whitespace.trimWhitespace(value).toString();
            if (idValues.contains(id)) {
                ValidationException ve = new ValidationException("ID value '" + id + "' is not unique");
                int hostLanguage = getPipelineConfiguration().getHostLanguage();
                if (hostLanguage == Configuration.XSLT) {
                    ve.setErrorCode("XTTE1555");
                } else if (hostLanguage == Configuration.XQUERY) {
                    ve.setErrorCode("XQDY0027");
                }
                ve.setConstraintReference(1, "cvc-id", "2");
                // reportValidationError may throw first if the listener rejects the error.
                // Otherwise the exception is thrown here, so validation stops at the first
                // duplicate.
                reportValidationError(ve, locationId);
                throw ve;
            } else {
                idValues.add(id);
                // A later ID resolves an earlier forward reference.
                unresolvedRefs.remove(id);  // if there
            }
        } else if (code == StandardNames.XS_IDREF) {
            String id = Whitespace.trimWhitespace(value).toString();
            if (!idValues.contains(id)) {
                unresolvedRefs.add(id);
            }
        } else if (code == StandardNames.XS_IDREFS) {
            String ids = value.toString();
            // Splitting on the four XML whitespace characters makes trimming unnecessary. An empty
            // or all-whitespace IDREFS value records nothing.
            StringTokenizer tok = new StringTokenizer(ids, " \t\n\r", false);
            while (tok.hasMoreTokens()) {
                String id = tok.nextToken();
                if (!idValues.contains(id)) {
                    unresolvedRefs.add(id);
                }
            }
        }
    }


    /**
     * Method called at the end of the document to signal that all input has been read
     */

    public void close() throws XPathException {
        // Because the exception is thrown, nextReceiver.close() is not reached when references
        // remain unresolved.
        if (!unresolvedRefs.isEmpty()) {
            int count = unresolvedRefs.size();
            String howMany;
            String value;
            // For example, three unresolved values give "There are three IDREF values with no
            // corresponding ID:".
            if (count==1) {
                howMany = " is one";
                value = "value";
            } else {
                AbstractNumberer num = new Numberer_en();
                howMany = " are " + num.toWords(count, 1);
                value = "values";
            }
            StringBuffer err = new StringBuffer("There" + howMany + " IDREF " + value + " with no corresponding ID");
            // HashSet iteration order is unspecified, so the ten listed are not necessarily the
            // first ten encountered.
            if (count>10) {
                err.append(". First ten:");
            } else {
                err.append(':');
            }
            ValidationException ve;
            int i = 0;
            Iterator iter = unresolvedRefs.iterator();
            while (iter.hasNext()) {
                String id = (String)iter.next();
                err.append("\n    ");
                err.append(id);
                if (++i >= 10) break;
            }
            ve = new ValidationException(err.toString());
            int hostLanguage = getPipelineConfiguration().getHostLanguage();
            if (hostLanguage == Configuration.XSLT) {
                ve.setErrorCode("XTTE1555");
            } else if (hostLanguage == Configuration.XQUERY) {
                ve.setErrorCode("XQDY0027");
            }
            ve.setConstraintReference(1, "cvc-id", "1");
            // Location 0 is passed because the error has no single source location.
            reportValidationError(ve, 0);
            throw ve;
        }
        nextReceiver.close();
    }

    /**
     * Report a validation error to the pipeline's error listener, or to the configuration's
     * error listener if the pipeline has none.
     * @param err details of the error
     * @throws ValidationException if the error listener rejects the error
     */

    protected void reportValidationError(ValidationException err, long locationId)
            throws ValidationException {

        // setConstraintChecker must have been called before any error is reported, or this
        // dereferences null.
        constraintChecker.setInvalid(true);

        PipelineConfiguration pipe = getPipelineConfiguration();
        SaxonLocator locator = ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
        err.setSourceLocator(locator);
        ErrorListener listener = pipe.getErrorListener();
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            // If the listener returns normally, the error is only marked as reported and the
            // caller throws it. If the listener throws, its exception is unwrapped to a
            // ValidationException where possible.
            listener.fatalError(err);
            err.setHasBeenReported();
        } catch (TransformerException e) {
            err.setHasBeenReported();
            if (e instanceof ValidationException) {
                throw (ValidationException)e;
            } else if (e.getException() instanceof ValidationException) {
                throw (ValidationException)e.getException();
            } else {
                throw new ValidationException(e);
            }
        }
    }

}
