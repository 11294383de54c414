/* Part of the engine stand-in: carries the static context through simplify/typeCheck/optimize. */
package net.sf.saxon.expr;

import net.sf.saxon.Configuration;
import net.sf.saxon.instruct.Executable;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * Walks an expression tree for the static processing phases.
 */
public class ExpressionVisitor {

    private StaticContext staticContext;
    private Configuration configuration;
    private Executable executable;

    public ExpressionVisitor() {
    }

    public static ExpressionVisitor make(StaticContext env) {
        ExpressionVisitor v = new ExpressionVisitor();
        v.setStaticContext(env);
        return v;
    }

    public StaticContext getStaticContext() {
        return staticContext;
    }

    public void setStaticContext(StaticContext env) {
        staticContext = env;
        if (env != null) {
            configuration = env.getConfiguration();
        }
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration config) {
        configuration = config;
    }

    public Executable getExecutable() {
        return executable;
    }

    public void setExecutable(Executable exec) {
        executable = exec;
    }

    public Expression simplify(Expression exp) throws XPathException {
        return exp == null ? null : exp.simplify(this);
    }

    public Expression typeCheck(Expression exp, ItemType contextItemType) throws XPathException {
        // This stub passes the call straight on. Saxon's visitor also keeps a stack of the
        // expressions being visited and copies the location onto a rewritten result; neither
        // happens here.
        return exp == null ? null : exp.typeCheck(this, contextItemType);
    }

    public Expression optimize(Expression exp, ItemType contextItemType) throws XPathException {
        return exp == null ? null : exp.optimize(this, contextItemType);
    }
}
