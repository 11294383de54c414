/*
 * Claims hrefs whose path ends in ".ptree" and returns a PTreeSource with an absolute URI for
 * them. Any other href gets null, which tells the caller to fall back to another resolver.
 */
package com.welromex.ptree;

import java.net.URI;
import java.net.URISyntaxException;

import javax.xml.transform.Source;
import javax.xml.transform.TransformerException;
import javax.xml.transform.URIResolver;

/**
 * A URIResolver that recognizes persistent tree files (URIs ending in ".ptree") and returns a
 * PTreeSource for them; other URIs are left to the standard resolver (null is returned).
 */

public class PTreeURIResolver implements URIResolver {

    public PTreeURIResolver() {
    }

    public Source resolve(String href, String base) throws TransformerException {
        String path = href;
        int hash = path.indexOf('#');
        if (hash >= 0) {
            // The fragment is removed before the suffix test, so "t.ptree#x" is still recognized,
            // and the PTreeSource is given the URI without it.
            path = path.substring(0, hash);
        }
        if (!path.endsWith(".ptree")) {
            return null;
        }
        try {
            URI uri = (base == null || base.length() == 0 ? new URI(path) : new URI(base).resolve(path));
            if (!uri.isAbsolute()) {
                // A path that is still relative after resolution is taken relative to the current
                // directory.
                uri = new java.io.File(path).toURI();
            }
            return new PTreeSource(uri.toString());
        } catch (URISyntaxException e) {
            throw new TransformerException("Invalid URI " + href + ": " + e.getMessage());
        }
    }
}
