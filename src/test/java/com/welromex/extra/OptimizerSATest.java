/*
 * Checks that the schema-aware optimizer's rewrites of general comparisons, filters over a
 * variable and chains of equality tests give the same items as the forms they replace. Each test
 * supplies a Body that builds an expression over a let variable. assertSameResults binds that
 * variable to a literal value, type-checks the body and optimizes it when asked, evaluates the let
 * under a fresh Controller and compares the comma-joined string values. The engineForm flag is
 * state shared with eq and is read while a body is built, so it must be set before body.make runs.
 */
package com.welromex.extra;

import com.welromex.TestLicense;
import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.Choose;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DateValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The optimizer's rewrites: each rewritten expression gives the items of the form it replaces.
 */
public class OptimizerSATest {

    private SchemaAwareConfiguration config = TestLicense.licensed();
    /**
     * Field initializers run in textual order, so config must come before opt and visitor, which
     * both read it.
     */
    private Optimizer opt = config.getOptimizer();
    private ExpressionVisitor visitor = ExpressionVisitor.make(new IndependentContext(config));

    /** True while the bodies are made with the engine's own general comparison */
    private boolean engineForm;

    /**
     * When engineForm is set, this builds the engine's plain GeneralComparison; otherwise it asks
     * the configuration's optimizer, whose result the tests expect to end as a schema-aware class
     * after checking.
     */
    private Expression eq(Expression a, Expression b) {
        return engineForm ? new GeneralComparison(a, Token.EQUALS, b) : opt.makeGeneralComparison(a, Token.EQUALS, b);
    }

    /** Builds "let $v := value return body($v)" */
    private interface Body {
        Expression make(VariableReference v);
    }

    /**
     * Converts a test value. A Value passes through, and an Object[] becomes a SequenceExtent of
     * its converted elements. A String becomes a StringValue, and anything else is cast to
     * Integer, so other types throw ClassCastException. For example, {1, "a"} gives the sequence
     * (Int64Value 1, StringValue "a").
     */
    private static Value val(Object v) {
        if (v instanceof Value) {
            return (Value)v;
        }
        if (v instanceof Object[]) {
            List list = new ArrayList();
            for (int i = 0; i < ((Object[])v).length; i++) {
                list.add(val(((Object[])v)[i]));
            }
            return new SequenceExtent(list);
        }
        return v instanceof String ? (Value)StringValue.makeStringValue((String)v)
                : new Int64Value(((Integer)v).intValue());
    }

    private static Expression lit(Object v) {
        return Literal.makeLiteral(val(v));
    }

    /** The let expression, its body type-checked, and optimized too if asked; returns the body */
    private Expression let(LetExpression let, Object value, Body body, boolean optimize) throws XPathException {
        // The let holds its value before the reference to it is made and the body is type-checked;
        // setAction then installs the checked, possibly optimized body, which is returned so
        // callers can inspect its class.
        let.setSequence(lit(value));
        Expression b = visitor.typeCheck(body.make(new VariableReference(let)), null);
        if (optimize) {
            b = visitor.optimize(b, null);
        }
        let.setAction(b);
        return b;
    }

    /**
     * An empty result gives "", which the tests use for "no items"; for example, two items "2" and
     * "2" give "2,2".
     */
    private static String eval(Expression e, Controller c) throws XPathException {
        SequenceIterator it = e.iterate(c.newXPathContext());
        StringBuffer sb = new StringBuffer();
        for (Item item; (item = it.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : ",").append(item.getStringValue());
        }
        return sb.toString();
    }

    /**
     * Evaluates the engine's form, the schema-aware form and the optimized form over each value;
     * returns the optimized body's class
     */
    private Class assertSameResults(Object[] values, Body body, String[] expected) throws XPathException {
        Class rewritten = null;
        for (int i = 0; i < values.length; i++) {
            // Form 0 is the engine's comparison, only type-checked; form 1 is the optimizer's
            // comparison, only type-checked; form 2 is the optimizer's comparison, also optimized.
            // All three must give expected[i].
            for (int form = 0; form < 3; form++) {
                engineForm = (form == 0);
                LetExpression let = new LetExpression();
                Expression b = let(let, values[i], body, form == 2);
                assertEquals("form " + form, expected[i], eval(let, new Controller(config)));
                // Ends holding the class of the form-2 body for the last value, and that is what
                // callers assert on.
                rewritten = b.getClass();
            }
        }
        // The flag is cleared so that later direct calls of let, as in the indexed lookup below,
        // build the optimizer's comparison.
        engineForm = false;
        return rewritten;
    }

    @Test
    public void generalComparisonHashJoinsAndLooksUpIndexedVariables() throws Exception {
        // Each key is compared with the value (1,2,3). A general comparison is true if any pair is
        // equal: 2 and the double 3.0 match, untyped "1" is cast to a number and matches 1, 7
        // matches nothing (index 3 gives "false"), and the sequence (9,8,2) matches through 2.
        final Object[] keys = {2, new DoubleValue(3.0, BuiltInAtomicType.DOUBLE), new UntypedAtomicValue("1"), 7,
                new Object[]{9, 8, 2}};
        for (int i = 0; i < keys.length; i++) {
            // The loop index is copied into a final local so the anonymous Body can capture it.
            final int k = i;
            Body cmp = new Body() {
                public Expression make(VariableReference v) {
                    return eq(v, lit(keys[k]));
                }
            };
            String expected = (i == 3 ? "false" : "true");
            Object[] value = {new Object[]{1, 2, 3}};
            assertSame(GeneralComparisonSA.class, assertSameResults(value, cmp, new String[]{expected}));
            // The same comparison is run again over a let marked as an indexed variable, which
            // after optimizing must become an IndexedLookupExpression with the same answer.
            LetExpression indexed = new LetExpression();
            indexed.setIndexedVariable();
            Expression lookup = let(indexed, value[0], cmp, true);
            assertSame(IndexedLookupExpression.class, lookup.getClass());
            assertEquals(expected, eval(indexed, new Controller(config)));
        }
    }

    @Test
    public void filterOnVariableBecomesIndexedFilter() throws Exception {
        // Each inner row lists separate let values for the key of the same index, and each value
        // is evaluated on its own.
        Object[][] values = {{new Object[]{1, 2, 3, 2}, new Object[]{4}},
                {new Object[]{"2", "x"}, new Object[]{"y"}},
                {new Object[]{4, 5}, new Object[]{new UntypedAtomicValue("5"), 6}},
                {new Object[]{new UntypedAtomicValue("2020-01-01"), new UntypedAtomicValue("2021-05-05")}},
                {new Object[]{new DateValue("2020-01-01"), new DateValue("2021-05-05")}}};
        // untyped values are cast to the type of a date key, and an untyped key to that of date values
        Object[] keys = {2, "2", new UntypedAtomicValue("5.0"), new DateValue("2020-01-01"),
                new UntypedAtomicValue("2021-05-05")};
        // Key 2 over (1,2,3,2) keeps both 2s, giving "2,2", and over (4) gives "". Untyped "5.0"
        // against the integers 4 and 5 is compared as a number and keeps 5. Against (untyped "5",
        // 6), the two untyped values compare as strings, so "5.0" and "5" differ and nothing is
        // kept.
        String[][] expected = {{"2,2", ""}, {"2", ""}, {"5", ""}, {"2020-01-01"}, {"2021-05-05"}};
        for (int i = 0; i < keys.length; i++) {
            final Object key = keys[i];
            Body filter = new Body() {
                public Expression make(VariableReference v) {
                    return new FilterExpression(v,
                            eq(lit(key), new ContextItemExpression()));
                }
            };
            assertSame(IndexedFilterExpression.class, assertSameResults(values[i], filter, expected[i]));
        }
    }

    @Test
    public void equalityTestsOfOneVariableBecomeSwitch() throws Exception {
        // The second test has its operands reversed, and the always-true third test serves as the
        // fallback branch.
        Body choose = new Body() {
            public Expression make(VariableReference v) {
                return new Choose(new Expression[]{
                        eq(v, lit("a")),
                        eq(lit("b"), v),
                        new Literal(BooleanValue.TRUE)},
                        new Expression[]{lit("A"), lit("B"), lit("other")});
            }
        };
        assertSame(SwitchExpression.class,
                assertSameResults(new Object[]{"a", "b", "z"}, choose, new String[]{"A", "B", "other"}));
        // Integer and double tests share one switch; with no fallback, a value of 5 gives the
        // empty sequence, shown as "".
        Body numbers = new Body() {
            public Expression make(VariableReference v) {
                return new Choose(new Expression[]{
                        eq(v, lit(1)),
                        eq(v, lit(new DoubleValue(2.0, BuiltInAtomicType.DOUBLE)))},
                        new Expression[]{lit("one"), lit("two")});
            }
        };
        assertSame(SwitchExpression.class,
                assertSameResults(new Object[]{2, 1, 5}, numbers, new String[]{"two", "one", ""}));
        // not rewritten: a variable of several values, and a test of another type
        assertSame(Choose.class, assertSameResults(new Object[]{new Object[]{"q", "b"}}, choose, new String[]{"B"}));
        assertSame(Choose.class, assertSameResults(new Object[]{new UntypedAtomicValue("1")}, numbers,
                new String[]{"one"}));
    }

    @Test
    public void rewritesKeepErrors() throws Exception {
        // Comparing the integers 1 and 2 with the string "2" fails with type error XPTY0004, and
        // the rewritten filters must raise the same error.
        Body filter = new Body() {
            public Expression make(VariableReference v) {
                return new FilterExpression(v, eq(new ContextItemExpression(), lit("2")));
            }
        };
        // Untyped "x" compared with integers must be cast to a number, which fails with FORG0001.
        Body cmp = new Body() {
            public Expression make(VariableReference v) {
                return eq(v, lit(new UntypedAtomicValue("x")));
            }
        };
        Body[] bodies = {filter, cmp};
        String[] codes = {"XPTY0004", "FORG0001"};
        for (int i = 0; i < bodies.length; i++) {
            // Form 0 is the optimizer's comparison, only checked; form 1 is optimized; form 2 is
            // optimized over an indexed variable; form 3 is the engine's comparison. JUnit 4 makes
            // a new instance for each test, so the flag left true here does not reach other tests.
            for (int form = 0; form < 4; form++) {
                engineForm = (form == 3);
                LetExpression let = new LetExpression();
                if (form == 2) {
                    let.setIndexedVariable();
                }
                let(let, new Object[]{1, 2}, bodies[i], form == 1 || form == 2);
                try {
                    eval(let, new Controller(config));
                    fail("form " + form);
                } catch (XPathException e) {
                    assertEquals("form " + form, codes[i], e.getErrorCodeLocalPart());
                }
            }
        }
    }
}
