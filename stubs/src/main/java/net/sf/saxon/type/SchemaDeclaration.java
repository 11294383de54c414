/* Part of the engine stand-in: a global element or attribute declaration (marker). */
package net.sf.saxon.type;

/**
 * An element or attribute declaration, as the configuration hands it to the engine.
 */
public interface SchemaDeclaration {
}
