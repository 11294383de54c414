package com.welromex.schema;

import net.sf.saxon.type.SchemaException;

/**
 * A user-defined schema component, with the three phases of its compilation: resolving
 * references (fixup), checking constraints (validate), and completing derived data (elaborate).
 */

public interface UserSchemaComponent {

    /**
     * Resolve references to other components
     * @return true if all went well
     */
    boolean fixup(SchemaCompiler compiler) throws SchemaException;

    /**
     * Check the constraints on this component
     * @return true if the component is valid
     */
    boolean validate(SchemaCompiler compiler) throws SchemaException;

    /**
     * Complete the data derived from the component and its references
     */
    void elaborate(SchemaCompiler compiler) throws SchemaException;
}
