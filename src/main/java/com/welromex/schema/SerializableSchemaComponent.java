/*
 * Contract for schema components that can write themselves into the exported component model
 * through a SchemaModelSerializer.
 */
package com.welromex.schema;

import net.sf.saxon.trans.XPathException;

/**
 * A component that can be written to the exported schema component model
 */

public interface SerializableSchemaComponent {

    void serialize(SchemaModelSerializer serializer) throws XPathException;
}
