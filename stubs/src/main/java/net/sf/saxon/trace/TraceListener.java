/* Part of the engine stand-in: receives notice of a run's start and end for tracing. */
package net.sf.saxon.trace;

/**
 * A listener told when a traced run starts and ends.
 */
public interface TraceListener {

    void open();

    void close();
}
