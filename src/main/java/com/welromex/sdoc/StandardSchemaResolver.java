/*
 * Resolves the locations written on xs:import, xs:include and xs:redefine into JAXP Sources that
 * the schema compiler can read. resolve handles each location in turn: it first asks the
 * configuration's URIResolver, and if that declines or does not exist it builds a StreamSource on
 * the absolute URI from makeAbsolute. makeAbsolute serves both paths, so every Source that is
 * returned carries an absolute system ID. The only state is the configuration given at
 * construction.
 */
package com.welromex.sdoc;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.net.URI;
import java.net.URL;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaURIResolver;

/**
 * The default resolution of the schema locations of xs:import, xs:include and xs:redefine:
 * each location is made absolute against the base URI, offered to the configuration's
 * URIResolver if there is one, and otherwise read from that URI.
 */

public class StandardSchemaResolver implements SchemaURIResolver {

    /**
     * May be null, in which case no user URIResolver is ever consulted and every location becomes
     * a plain StreamSource.
     */
    private SchemaAwareConfiguration config;

    public StandardSchemaResolver(SchemaAwareConfiguration config) {
        this.config = config;
    }

    /**
     * Resolve schema locations
     * @param targetNamespace the namespace of the components wanted, or null (not used here)
     * @param baseURI the base URI of the referring element, or null
     * @param locations the locations as written
     * @return one Source per location; none if there are no locations
     * @throws XPathException if a location is not a valid URI
     */

    public Source[] resolve(String targetNamespace, String baseURI, String[] locations)
            throws XPathException {
        if (locations == null) {
            return new Source[0];
        }
        Source[] sources = new Source[locations.length];
        for (int i = 0; i < locations.length; i++) {
            String location = locations[i];
            // The user resolver is looked up again for each location rather than once before the
            // loop.
            URIResolver user = (config == null ? null : config.getURIResolver());
            if (user != null) {
                try {
                    // A null result means the user resolver declines this location, and control
                    // falls through to the default StreamSource below.
                    Source s = user.resolve(location, baseURI);
                    if (s != null) {
                        if (s.getSystemId() == null) {
                            // A user Source without a system ID gets the same absolute URI the
                            // default path would use, so relative locations inside it still have a
                            // base.
                            s.setSystemId(makeAbsolute(location, baseURI));
                        }
                        sources[i] = s;
                        continue;
                    }
                } catch (TransformerException err) {
                    // Only the message of the TransformerException is kept, and the rest of the
                    // locations are abandoned.
                    throw new XPathException("Cannot resolve schema location " + location + ": " + err.getMessage());
                }
            }
            // Default path, for example location "types.xsd" with base "file:/s/main.xsd" gives a
            // StreamSource on "file:/s/types.xsd".
            sources[i] = new StreamSource(makeAbsolute(location, baseURI));
        }
        return sources;
    }

    /**
     * Make a location absolute against a base URI (or against the current directory)
     */

    static String makeAbsolute(String location, String baseURI) throws XPathException {
        try {
            // A null or empty base falls back to the current working directory as a file: URI, so
            // relative locations resolve against where the JVM was started.
            if (baseURI == null || baseURI.length() == 0) {
                baseURI = new File(System.getProperty("user.dir")).toURI().toString();
            }
            URI base = new URI(baseURI);
            // java.net.URI.resolve returns the given URI unchanged for an opaque base, so opaque
            // bases are resolved with java.net.URL instead.
            if (base.isOpaque()) {
                // for example a jar: URI
                return new URL(new URL(baseURI), location).toString();
            }
            // Trimming and escaping spaces lets locations such as "my schema.xsd" parse as
            // "my%20schema.xsd". Other characters that are illegal in a URI still fail here.
            return base.resolve(new URI(location.trim().replace(" ", "%20"))).toString();
        } catch (Exception e) {
            // Any failure, including URISyntaxException and MalformedURLException, is reported as
            // an XPathException that names the location.
            throw new XPathException("Invalid schema location " + location + ": " + e.getMessage());
        }
    }
}
