/* Part of the engine stand-in: a complex type. */
package net.sf.saxon.type;

/**
 * A complex type (xs:anyType or user-defined).
 */
public interface ComplexType extends SchemaType {
}
