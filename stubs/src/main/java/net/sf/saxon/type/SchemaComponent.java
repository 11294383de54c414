/* Part of the engine stand-in: any schema component (marker). */
package net.sf.saxon.type;

/**
 * A component of a schema: a type, a declaration, a group, ...
 */
public interface SchemaComponent {
}
