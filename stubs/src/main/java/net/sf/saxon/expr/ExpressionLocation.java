/* Part of the engine stand-in: a location (system id, line, column) in a source document or query. */
package net.sf.saxon.expr;

import net.sf.saxon.event.LocationProvider;
import net.sf.saxon.event.SaxonLocator;

/**
 * A source location held as values.
 */
public class ExpressionLocation implements SaxonLocator {

    private String systemId;
    private int lineNumber = -1;
    private int columnNumber = -1;

    public ExpressionLocation() {
    }

    /** Make a location from a location id and the provider that can interpret it */
    public static SaxonLocator getSourceLocator(long locationId, LocationProvider provider) {
        ExpressionLocation loc = new ExpressionLocation();
        if (provider != null) {
            loc.systemId = provider.getSystemId((int)locationId);
            loc.lineNumber = provider.getLineNumber((int)locationId);
        }
        return loc;
    }

    public void setSystemId(String systemId) {
        this.systemId = systemId;
    }

    public void setLineNumber(int lineNumber) {
        this.lineNumber = lineNumber;
    }

    public void setColumnNumber(int columnNumber) {
        this.columnNumber = columnNumber;
    }

    public String getSystemId() {
        return systemId;
    }

    public String getPublicId() {
        return null;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public int getColumnNumber() {
        return columnNumber;
    }
}
