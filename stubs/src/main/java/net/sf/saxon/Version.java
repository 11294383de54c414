/* Part of the engine stand-in: the product name, version and release date. */
package net.sf.saxon;

/**
 * Version information of the engine stand-in.
 */
public final class Version {

    private Version() {
    }

    /**
     * The version of the engine stand-in.
     */
    public static String getProductVersion() {
        return "1.0";
    }

    /**
     * The release date, as yyyy-mm-dd; the schema-aware configuration requires exactly this value.
     */
    public static String getReleaseDate() {
        return "2009-06-16";
    }

    public static String getProductTitle() {
        return "Engine stand-in " + getProductVersion();
    }
}
