/* Part of the engine stand-in: maps the location ids of events to places in a source. */
package net.sf.saxon.event;

/**
 * Turns an event's locationId into a system id and line number.
 */
public interface LocationProvider {

    String getSystemId(int locationId);

    int getLineNumber(int locationId);
}
