/* Part of the engine stand-in: a list type. */
package net.sf.saxon.type;

/**
 * A simple type whose values are whitespace-separated lists.
 */
public interface ListType extends SimpleType {
}
