/* Part of the engine stand-in: the XQuery parser: its entry point and protected interface (the stand-in parses no XQuery). */
package net.sf.saxon.query;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;

/**
 * The XQuery parser. Subclasses add syntax by overriding parseExprSingle() and the declaration
 * hooks; parsing XQuery is not part of the engine stand-in.
 */
public class QueryParser {

    /** The static context of the module being parsed (a QueryModule). */
    protected StaticContext env;

    /** The tokenizer. */
    protected Tokenizer t = new Tokenizer();

    public QueryParser() {
    }

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("The engine stand-in does not parse XQuery");
    }

    /**
     * The current token of the parse.
     */
    public static class Tokenizer {
        public int currentToken;
        public int currentTokenStartOffset;
        public String currentTokenValue;
        private int state;

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Throws here, like the other hooks built on unsupported(), where Saxon's parser advances its
     * tokenizer to the next token.
     */
    protected void nextToken() throws XPathException {
        throw unsupported();
    }

    protected void expect(int token) throws XPathException {
        throw unsupported();
    }

    /**
     * Report a syntax error (XPST0003).
     */
    protected void grumble(String message) throws XPathException {
        grumble(message, "XPST0003");
    }

    protected void grumble(String message, String errorCode) throws XPathException {
        throw new XPathException("XQuery syntax error: " + message, errorCode);
    }

    /**
     * Compile the text of a query to the expression of its body; the stand-in parses no XQuery.
     */
    public Expression parseQuery(String queryText, String baseURI, Configuration config) throws XPathException {
        throw new XPathException("The engine stand-in does not parse XQuery");
    }

    protected Expression parseExprSingle() throws XPathException {
        throw unsupported();
    }

    protected void parseFunctionDeclaration(boolean isUpdating) throws XPathException {
        throw unsupported();
    }

    protected void parseRevalidationDeclaration() throws XPathException {
        grumble("declare revalidation requires XQuery Update");
    }

    protected void parseUpdatingFunctionDeclaration() throws XPathException {
        grumble("updating functions require XQuery Update");
    }

    protected void declareRangeVariable(Binding declaration) throws XPathException {
        throw unsupported();
    }

    protected void undeclareRangeVariable() {
        throw unsupported();
    }

    protected StructuredQName makeStructuredQName(String qname, boolean useDefault) throws XPathException {
        throw unsupported();
    }

    /**
     * Wrap an expression in a trace instruction when tracing; the stand-in returns it unchanged.
     */
    protected Expression makeTracer(int startOffset, Expression exp, int construct, StructuredQName qName) {
        return exp;
    }

    protected void setLocation(Expression exp, int offset) {
        throw unsupported();
    }
}
