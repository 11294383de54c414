/* Part of the engine stand-in: resolves the locations of schema documents. */
package net.sf.saxon.type;

import javax.xml.transform.Source;

import net.sf.saxon.trans.XPathException;

/**
 * Finds schema documents for xs:import, xs:include and xsi:schemaLocation.
 */
public interface SchemaURIResolver {

    /**
     * Resolve a target namespace and its location hints to schema documents
     * @param targetNamespace the namespace of the schema wanted (may be "")
     * @param baseURI the base URI for relative locations
     * @param locations the location hints (may be empty)
     * @return the schema documents found (possibly none)
     */
    Source[] resolve(String targetNamespace, String baseURI, String[] locations) throws XPathException;
}
