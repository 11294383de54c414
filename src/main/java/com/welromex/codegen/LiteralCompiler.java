/*
 * Compiles a literal constant into Java code. Most modes are delegated to the ValueCompiler
 * supplied at construction. Empty and atomic values become direct Java expressions. The
 * value-representation and item modes reduce the value first, so it is tested in its simplest
 * form.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Value;

public class LiteralCompiler extends ExpressionCompiler {

    private ValueCompiler valueCompiler;

    public LiteralCompiler(ValueCompiler valueCompiler) {
        this.valueCompiler = valueCompiler;
    }

    public void compilePush(CompilerService compiler, Expression exp) {
        valueCompiler.compilePush(compiler, ((Literal)exp).getValue());
    }

    /**
     * An empty value gives the shared empty-sequence instance and an atomic value gives its item
     * expression. Anything else, including a reduce that throws XPathException, falls back to the
     * superclass route.
     */
    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        try {
            Value value = ((Literal)expr).getValue().reduce();
            if (value instanceof EmptySequence) {
                return "EmptySequence.getInstance()";
            } else if (value instanceof AtomicValue) {
                return valueCompiler.compileToItem(compiler, (AtomicValue)value);
            } else {
                return super.compileToValueRepresentation(compiler, expr);
            }
        } catch (XPathException err) {
            return super.compileToValueRepresentation(compiler, expr);
        }
    }

    /**
     * The empty sequence maps to the Java literal null, the same convention LetExpressionCompiler
     * tests with == null. Unlike the other methods, this one asks the compiler for a ValueCompiler
     * matched to the value instead of using the field. Any exception, or a non-atomic value, ends
     * in UnsupportedOperationException.
     */
    public String compileToItem(CompilerService compiler, Expression exp) {
        try {
            Value value = ((Literal)exp).getValue().reduce();
            if (value instanceof EmptySequence) {
                return "null";
            } else if (value instanceof AtomicValue) {
                return compiler.getValueCompiler(value).compileToItem(compiler, (AtomicValue)value);
            }
        } catch (Exception err) {
            // fall through to the failure below
        }
        throw new UnsupportedOperationException("compileToItem called on non-atomic value");

    }

    public String compileToIterator(CompilerService compiler, Expression exp) {
        return valueCompiler.compileToIterator(compiler, ((Literal)exp).getValue());
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression exp, ReturnAction options) {
        return valueCompiler.compileToEffectiveBooleanValue(compiler, ((Literal)exp).getValue(), options);
    }

    public String compileToCharSequence(CompilerService compiler, Expression exp) {
        // An empty literal yields the Java empty-string literal. Otherwise the value is cast to
        // AtomicValue and its string value is passed through javaEscape, so a non-atomic literal
        // fails with ClassCastException.
        if (Literal.isEmptySequence(exp)) {
            return "\"\"";
        } else {
            return CompilerService.javaEscape(((AtomicValue)((Literal)exp).getValue()).getStringValue());
        }
    }
}
