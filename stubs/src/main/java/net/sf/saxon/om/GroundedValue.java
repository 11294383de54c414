/* Part of the engine stand-in: a value held in memory (marker interface). */
package net.sf.saxon.om;

/**
 * A value whose items are all held in memory.
 */
public interface GroundedValue extends ValueRepresentation {
}
