/* Part of the engine stand-in: the static context of an XQuery module (construction and revalidation modes). */
package net.sf.saxon.query;

import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.Validation;

/**
 * The static context of a query module.
 */
public abstract class QueryModule implements StaticContext {

    private int constructionMode = Validation.PRESERVE;
    private int revalidationMode = Validation.SKIP;

    /**
     * Get the construction mode: preserve or strip (Validation constants).
     */
    public int getConstructionMode() {
        return constructionMode;
    }

    public int getRevalidationMode() {
        return revalidationMode;
    }

    public void setRevalidationMode(int mode) {
        revalidationMode = mode;
    }
}
