/*
 * Reads the schema-instance attributes of each start tag from the preceding StartTagBuffer and
 * hands the results to the ValidationStack, which is also its next receiver. For every element it
 * may load schemas named by location hints, resolves xsi:type against the in-scope namespaces and
 * loaded types, and reads xsi:nil. Problems go into a fresh error list instead of being thrown. It
 * then passes the start tag on and tracks depth, so the end of the outermost element triggers the
 * stack's check for invalidity.
 */
package com.welromex.validate;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.StartTagBuffer;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

/**
 * Handles the attributes xsi:type, xsi:nil, xsi:schemaLocation and xsi:noNamespaceSchemaLocation
 * of each start tag before the start tag reaches the ValidationStack. It reads them, and the
 * in-scope namespaces, from the StartTagBuffer that precedes it.
 */

public class XSIAttributeHandler extends ProxyReceiver {

    private StartTagBuffer startTagBuffer;
    private ValidationStack stack;
    private int depth = 0;

    public XSIAttributeHandler(StartTagBuffer stb, ValidationStack stack) {
        this.startTagBuffer = stb;
        this.stack = stack;
        setUnderlyingReceiver(stack);
    }

    public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
        // Problems are gathered rather than thrown, so one bad attribute does not stop the others
        // from being processed. The list is handed to the stack.
        List errors = new ArrayList(2);
        SchemaAwareConfiguration config = (SchemaAwareConfiguration)getConfiguration();
        // xsi:schemaLocation is used unless the useXsiSchemaLocation property is false
        boolean useLocations = !Boolean.FALSE.equals(
                config.getConfigurationProperty("http://saxon.sf.net/feature/useXsiSchemaLocation"));
        String schemaLocation = (useLocations ? startTagBuffer.getAttribute(StandardNames.XSI_SCHEMA_LOCATION) : null);
        if (schemaLocation != null) {
            // The value is split on whitespace into namespace/location pairs. For 'urn:a a.xsd
            // urn:b' the second pair has no location, so an error is recorded and the loop stops
            // after loading a.xsd.
            StringTokenizer st = new StringTokenizer(schemaLocation);
            while (st.hasMoreTokens()) {
                String ns = st.nextToken();
                if (!st.hasMoreTokens()) {
                    errors.add(new ValidationException("xsi:schemaLocation must contain an even number of URIs"));
                    break;
                }
                loadSchema(config, ns, st.nextToken(), errors);
            }
        }
        String noNamespaceSchemaLocation = (useLocations ? startTagBuffer.getAttribute(StandardNames.XSI_NO_NAMESPACE_SCHEMA_LOCATION) : null);
        if (noNamespaceSchemaLocation != null) {
            loadSchema(config, "", noNamespaceSchemaLocation.trim(), errors);
        }
        String xsiType = startTagBuffer.getAttribute(StandardNames.XSI_TYPE);
        SchemaType type = (xsiType == null ? null : resolveType(config, xsiType.trim(), errors));
        String nil = startTagBuffer.getAttribute(StandardNames.XSI_NIL);
        // A missing xsi:nil becomes the empty string so the comparisons below need no null check.
        // Only 'true' or '1', after trimming, count as nilled.
        nil = (nil == null ? "" : nil.trim());
        // These values are set before the start tag is passed on, so the stack has this element's
        // xsi information when it receives startElement.
        stack.setXSIType(type);
        stack.setIsNilled(nil.equals("true") || nil.equals("1"));
        stack.setStartTagBuffer(startTagBuffer);
        stack.setXsiValidationErrors(errors);
        depth++;
        nextReceiver.startElement(nameCode, typeCode, locationId, properties);
    }

    /**
     * At the end of the outermost element, fail if any validation error was reported: a
     * validated element (as in in-situ or element validation) may have no end of document.
     */

    public void endElement() throws XPathException {
        nextReceiver.endElement();
        if (--depth == 0) {
            stack.reportIfInvalid();
        }
    }

    private void loadSchema(SchemaAwareConfiguration config, String ns, String location, List errors) {
        // A namespace that already has a schema is not loaded again, so its hint is ignored once
        // any schema for that namespace is present.
        if (config.isSchemaAvailable(ns)) {
            return;
        }
        // reading the schema sets the pipeline's location provider to its own parser
        LocationProvider lp = getPipelineConfiguration().getLocationProvider();
        try {
            config.readSchema(getPipelineConfiguration(), getSystemId(), location, ns);
        } catch (SchemaException e) {
            errors.add(new ValidationException("Failed to load schema " + location +
                    " named in xsi:schemaLocation: " + e.getMessage()));
        } finally {
            // The provider is restored in finally, so even a failed load leaves later events
            // reporting locations in the instance document.
            getPipelineConfiguration().setLocationProvider(lp);
        }
    }

    private SchemaType resolveType(SchemaAwareConfiguration config, String lexical, List errors) {
        int colon = lexical.indexOf(':');
        // With no colon, indexOf gives -1, so the prefix is empty and substring(0) keeps the whole
        // name as the local part. 'xs:int' gives prefix 'xs' and local part 'int'.
        String prefix = (colon < 0 ? "" : lexical.substring(0, colon));
        String local = lexical.substring(colon + 1);
        String uri = startTagBuffer.getURIForPrefix(prefix, true);
        if (uri == null) {
            ValidationException ve = new ValidationException("The prefix of xsi:type " +
                    Err.wrap(lexical, Err.VALUE) + " is not declared");
            ve.setConstraintReference(1, "cvc-elt", "4.1");
            errors.add(ve);
            return null;
        }
        int fp = getNamePool().getFingerprint(uri, local);
        // A fingerprint of -1 means the name was never entered in the name pool, so no type can
        // have it and the lookup is skipped.
        SchemaType type = (fp == -1 ? null : config.getSchemaType(fp));
        if (type == null) {
            ValidationException ve = new ValidationException("Unknown type " +
                    Err.wrap(lexical, Err.VALUE) + " named in xsi:type");
            ve.setConstraintReference(1, "cvc-elt", "4.2");
            errors.add(ve);
        }
        return type;
    }
}
