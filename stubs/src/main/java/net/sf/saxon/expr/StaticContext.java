/* Part of the engine stand-in: the static context of an expression (compile-time information). */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.NamespaceResolver;

/**
 * The static context in which an expression is compiled.
 */
public interface StaticContext {

    Configuration getConfiguration();

    /** Get the namespaces in scope for resolving lexical QNames */
    NamespaceResolver getNamespaceResolver();

    /** Get the default namespace for element and type names ("" for none) */
    String getDefaultElementNamespace();

    /** Get the library used to bind function calls */
    FunctionLibrary getFunctionLibrary();
}
