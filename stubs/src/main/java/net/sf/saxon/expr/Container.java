/* Part of the engine stand-in: the owner of an expression tree (a query, function or stylesheet). */
package net.sf.saxon.expr;

import net.sf.saxon.instruct.Executable;

/**
 * The construct that owns an expression tree.
 */
public interface Container {

    Executable getExecutable();

    /** Configuration.XSLT (50) or Configuration.XQUERY (51) */
    int getHostLanguage();
}
