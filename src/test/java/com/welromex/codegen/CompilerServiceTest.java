/*
 * Builds expression trees by hand, one for each construct the code generator handles, and gives
 * each to a QueryCompiler whose compileQuery returns that tree, so no query text is parsed. All
 * generated sources go into one temporary directory and are compiled with a single javac call.
 * They are then loaded through a class loader over that directory, checked for their superclass,
 * and run against one shared configuration, comparing either the serialized output or the error
 * code. A second test generates a servlet and drives its service method through dynamic proxies.
 */
package com.welromex.codegen;

import static org.junit.Assert.*;

import com.welromex.deploy.CompiledUserQuery;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.Servlet;
import javax.servlet.ServletOutputStream;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.ItemAt;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.java.JRegularExpression;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.DecimalValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

/**
 * Generates a class for an expression tree of each present compiler, compiles them in one go,
 * and runs those whose run-time calls the engine stand-in carries out.
 */
public class CompilerServiceTest {

    /**
     * Marks cases that are only generated, compiled and instantiated, not run. It is compared by
     * identity, so only this exact instance skips the run.
     */
    private static final String COMPILE_ONLY = "(compile only)";

    /** A user-supplied superclass (-superclass) */
    public abstract static class Base extends CompiledUserQuery {
    }

    private static Literal lit(long n) {
        return new Literal(new Int64Value(n));
    }

    private static Literal lit(String s) {
        return new Literal(new StringValue(s));
    }

    /**
     * Three integers held as one literal sequence. For example, seq(10, 20, 30) gives 20 at
     * position 2, and its last item is 30.
     */
    private static Literal seq(long a, long b, long c) {
        return new Literal(new SequenceExtent(new Item[]{new Int64Value(a), new Int64Value(b), new Int64Value(c)}));
    }

    /**
     * Fills in what binding through the function library would set: a name in the standard
     * functions namespace, a details entry built from the function's class and the given opcode
     * accepting 0 to 3 arguments, and the argument expressions.
     */
    private static SystemFunction call(SystemFunction f, String name, int opcode, Expression[] args) {
        f.setFunctionName(new StructuredQName("fn", "http://www.w3.org/2005/xpath-functions", name));
        f.setDetails(StandardFunction.makeEntry(name, f.getClass(), opcode, 0, 3, BuiltInAtomicType.ANY_ATOMIC,
                StaticProperty.ALLOWS_ZERO_OR_ONE));
        f.setArguments(args);
        return f;
    }

    /**
     * A let binding named "v" plus the slot, stored in that local slot. The caller sets the
     * action, and a LocalVariableReference to the let reads that slot. Each case uses its own slot
     * number.
     */
    private static LetExpression let(int slot, Expression value) {
        LetExpression let = new LetExpression();
        let.setVariableQName(new StructuredQName("", "", "v" + slot));
        let.setSlotNumber(slot);
        let.setSequence(value);
        return let;
    }

    /** Set a field that the engine's static analysis would set */
    private static void set(Object o, Class c, String field, Object value) throws Exception {
        // getDeclaredField searches only class c, so c must be the class that declares the field,
        // not a subclass of it.
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** The last descendant of a document */
    private static Item leaf(Configuration config, String xml) throws Exception {
        // Walks the descendant axis to its end and keeps the last node. For "<a
        // xml:lang='EN-GB'><b/></a>" that is the b element, so the lang cases test an xml:lang
        // inherited from the parent.
        AxisIterator it = config.buildDocument(new StreamSource(new StringReader(xml))).iterateAxis(Axis.DESCENDANT);
        Item last = null;
        for (Item i = it.next(); i != null; i = it.next()) {
            last = i;
        }
        return last;
    }

    @Test
    public void generatesCompilesAndRunsClasses() throws Exception {
        Configuration config = new SchemaAwareConfiguration();
        // LinkedHashMap keeps insertion order, so classes are generated, passed to javac and run
        // in the same order. Each value holds the expression, the expected output or error code,
        // and optionally a context item.
        Map cases = new LinkedHashMap();       // class name -> expression, expected output
        // The embedded double quote checks that string literals are escaped in the generated Java
        // source. The two items are serialized with a space between them.
        cases.put("Constants", new Object[]{new Literal(new SequenceExtent(new Item[]{
                new Int64Value(1), new StringValue("a\"b")})), "1 a\"b"});
        LetExpression item = let(0, lit("abc"));
        // The action reads back the let's own variable, so the output is the bound value "abc".
        item.setAction(new LocalVariableReference(item));
        cases.put("LetItem", new Object[]{item, "abc"});
        LetExpression closure = let(1, seq(10, 20, 30));
        // item-at is called with the bound sequence and index 2, giving its second item, 20.
        closure.setAction(call(new ItemAt(), "item-at", 0,
                new Expression[]{new LocalVariableReference(closure), lit(2)}));
        cases.put("LetClosureItemAt", new Object[]{closure, "20"});
        LetExpression indexed = let(4, seq(7, 8, 9));
        // Takes the indexed-variable route through the generator; the last item of 7, 8, 9 is 9.
        indexed.setIndexedVariable();
        indexed.setAction(new LastItemExpression(new LocalVariableReference(indexed)));
        cases.put("LetIndexed", new Object[]{indexed, "9"});
        // The bound value is wrapped in a LazyExpression, so the variable reference has to yield
        // "q" from that wrapper.
        LetExpression lazy = let(2, new LazyExpression(lit("q")));
        lazy.setAction(new LocalVariableReference(lazy));
        cases.put("LetLazy", new Object[]{lazy, "q"});
        cases.put("LastItem", new Object[]{new LastItemExpression(seq(1, 2, 3)), "3"});
        // An anonymous SystemFunction named last with no arguments. With the single context item
        // "c" that run() sets, the expected result is 1.
        cases.put("Last", new Object[]{call(new SystemFunction() {}, "last", 0, new Expression[0]), "1"});
        cases.put("MatchesLiteral", new Object[]{call(new Matches(), "matches", 0,
                new Expression[]{lit("abc"), lit("b.$")}), "true"});
        // The case-insensitive pattern goes into the private regexp field that static analysis
        // fills. The generated code must use it, because the pattern text "a" by itself would not
        // match the "A" in "xAy".
        Matches compiled = (Matches)call(new Matches(), "matches", 0, new Expression[]{lit("xAy"), lit("a")});
        set(compiled, Matches.class, "regexp", new JRegularExpression("a", java.util.regex.Pattern.CASE_INSENSITIVE));
        cases.put("MatchesCompiled", new Object[]{compiled, "true"});
        // Pattern "^a" with flag "i", applied to a variable holding "Abc", so the matched value
        // comes from a slot and not from a literal.
        LetExpression matchVar = let(3, lit("Abc"));
        matchVar.setAction(call(new Matches(), "matches", 0,
                new Expression[]{new LocalVariableReference(matchVar), lit("^a"), lit("i")}));
        cases.put("MatchesVariable", new Object[]{matchVar, "true"});
        // The index is itself an expression: the last item of (1, 1, 2) is 2, which selects 20.
        cases.put("ItemAtComputed", new Object[]{call(new ItemAt(), "item-at", 0,
                new Expression[]{seq(10, 20, 30), new LastItemExpression(seq(1, 1, 2))}), "20"});
        // A decimal index of 2.0 selects item 2, while 2.5 and 0 select nothing and produce empty
        // output.
        cases.put("ItemAtDecimal", new Object[]{call(new ItemAt(), "item-at", 0, new Expression[]{seq(10, 20, 30),
                new Literal(new DecimalValue(new BigDecimal("2.0"), BuiltInAtomicType.DECIMAL))}), "20"});
        cases.put("ItemAtFraction", new Object[]{call(new ItemAt(), "item-at", 0, new Expression[]{seq(10, 20, 30),
                new Literal(new DecimalValue(new BigDecimal("2.5"), BuiltInAtomicType.DECIMAL))}), ""});
        cases.put("ItemAtZero", new Object[]{call(new ItemAt(), "item-at", 0, new Expression[]{seq(10, 20, 30), lit(0)}), ""});
        Block pair = new Block();
        pair.setChildren(new Expression[]{lit(3), lit(7)});
        // The instance initializer sets the collator that type checking would otherwise fill,
        // because min and max compare values through it.
        cases.put("Max", new Object[]{call(new Minimax() {{stringCollator = CodepointCollator.getInstance();}},
                "max", 2, new Expression[]{pair}), "7"});
        // Integer 3 against decimal 2.5: max gives 3, and it prints as the integer "3".
        Block mixed = new Block();
        mixed.setChildren(new Expression[]{lit(3), new Literal(new DecimalValue(new BigDecimal("2.5"), BuiltInAtomicType.DECIMAL))});
        cases.put("MaxMixed", new Object[]{call(new Minimax() {{stringCollator = CodepointCollator.getInstance();}},
                "max", 2, new Expression[]{mixed}), "3"});
        // One NaN in the input makes the minimum NaN, even though 1 is present.
        Block nan = new Block();
        nan.setChildren(new Expression[]{new Literal(new DoubleValue(1, BuiltInAtomicType.DOUBLE)),
                new Literal(new DoubleValue(Double.NaN, BuiltInAtomicType.DOUBLE))});
        cases.put("MinNaN", new Object[]{call(new Minimax() {{stringCollator = CodepointCollator.getInstance();}},
                "min", 1, new Expression[]{nan}), "NaN"});
        cases.put("Min", new Object[]{call(new Minimax() {{stringCollator = CodepointCollator.getInstance();}},
                "min", 1, new Expression[]{seq(4, 2, 9)}), "2"});
        cases.put("MaxSeq", new Object[]{call(new Minimax() {{stringCollator = CodepointCollator.getInstance();}},
                "max", 2, new Expression[]{seq(4, 2, 9)}), "9"});
        // The role passed to each ItemChecker below, describing what is checked when a type error
        // is reported.
        RoleLocator role = new RoleLocator(RoleLocator.VARIABLE, "x", 0);
        // An empty sequence passes the checker unchanged, and min of an empty sequence gives empty
        // output.
        cases.put("MinEmpty", new Object[]{call(new Minimax() {{stringCollator = CodepointCollator.getInstance();}},
                "min", 1, new Expression[]{new ItemChecker(new Literal(EmptySequence.getInstance()),
                BuiltInAtomicType.INTEGER, role)}), ""});
        cases.put("CheckString", new Object[]{new ItemChecker(lit("x"), BuiltInAtomicType.STRING, role), "x"});
        cases.put("CheckInteger", new Object[]{new ItemChecker(seq(1, 2, 3), BuiltInAtomicType.INTEGER, role), "1 2 3"});
        cases.put("CheckQName", new Object[]{new ItemChecker(new Literal(new QNameValue("p", "urn:p", "loc")),
                BuiltInAtomicType.QNAME, role), "p:loc"});
        cases.put("CheckToken", new Object[]{new ItemChecker(new Literal(new StringValue("tok", BuiltInAtomicType.TOKEN)),
                BuiltInAtomicType.TOKEN, role), "tok"});
        // The string "x" fails the xs:integer check, so run throws, and the error code XPTY0004 is
        // compared in place of output.
        cases.put("CheckFails", new Object[]{new ItemChecker(lit("x"), BuiltInAtomicType.INTEGER, role), "XPTY0004"});
        // One lang expression is shared by three cases, each giving a different context node as
        // the third element. "EN-GB" satisfies "en", "fr" does not, and a node with no xml:lang
        // gives false.
        Expression lang = call(new Lang(), "lang", 0, new Expression[]{lit("en")});
        cases.put("LangEn", new Object[]{lang, "true", leaf(config, "<a xml:lang='EN-GB'><b/></a>")});
        cases.put("LangFr", new Object[]{lang, "false", leaf(config, "<a xml:lang='fr'><b/></a>")});
        cases.put("LangNone", new Object[]{lang, "false", leaf(config, "<a><b/></a>")});
        // An empty argument, taken as the last item of an empty sequence, gives false even though
        // the context node is in English.
        cases.put("LangEmpty", new Object[]{call(new Lang(), "lang", 0, new Expression[]{new LastItemExpression(
                new Literal(EmptySequence.getInstance()))}), "false", leaf(config, "<a xml:lang='en'><b/></a>")});
        // key needs the static key name that analysis would set. This case is only generated and
        // compiled.
        KeyFn key = (KeyFn)call(new KeyFn(), "key", 0, new Expression[]{lit("k"), lit("v")});
        set(key, KeyFn.class, "staticKeyName", new StructuredQName("", "", "k"));
        cases.put("Key", new Object[]{key, COMPILE_ONLY});

        // The javac arguments are collected as the classes are generated: the output directory,
        // the test's class path, then each generated file.
        File dir = Files.createTempDirectory("codegen").toFile();
        List args = new ArrayList();
        args.add("-d");
        args.add(dir.getPath());
        args.add("-cp");
        args.add(System.getProperty("java.class.path"));
        for (Iterator it = cases.keySet().iterator(); it.hasNext();) {
            String name = (String)it.next();
            final Expression body = (Expression)((Object[])cases.get(name))[0];
            QueryCompiler qc = new QueryCompiler(config) {
                protected Expression compileQuery(String text) {
                    return body;
                }
            };
            qc.setClassName("gen.q." + name);
            qc.setOutputDirectory(dir);
            // Only LetItem is given a user superclass. The '$' of the nested class's binary name
            // becomes '.' so the name is valid in Java source.
            if (name.equals("LetItem")) {
                qc.setSuperClassName(Base.class.getName().replace('$', '.'));
            }
            File java = qc.compileQueryToJava(new ByteArrayInputStream(new byte[0]), null);
            // The generated file lies under the output directory at the path made from the class's
            // package.
            assertEquals(new File(dir, "gen/q/" + name + ".java"), java);
            args.add(java.getPath());
        }
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        java.io.ByteArrayOutputStream err = new java.io.ByteArrayOutputStream();
        // One run compiles every generated file. The test's class path lets them see
        // CompiledUserQuery and Base, and diagnostics go into err so a failure shows them in the
        // message.
        int rc = javac.run(null, err, err, (String[])args.toArray(new String[0]));
        assertEquals(err.toString(), 0, rc);

        // The test's own loader is the parent, so CompiledUserQuery and Base resolve to the same
        // classes the test casts to and compares superclasses with.
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toURI().toURL()}, getClass().getClassLoader());
        Properties props = new Properties();
        props.setProperty("omit-xml-declaration", "yes");
        for (Iterator it = cases.keySet().iterator(); it.hasNext();) {
            String name = (String)it.next();
            Object[] test = (Object[])cases.get(name);
            String expected = (String)test[1];
            Class c = loader.loadClass("gen.q." + name);
            assertEquals(name.equals("LetItem") ? Base.class : CompiledUserQuery.class, c.getSuperclass());
            // Even compile-only classes are instantiated, so the generated constructor runs for
            // every case.
            CompiledUserQuery q = (CompiledUserQuery)c.newInstance();
            if (expected == COMPILE_ONLY) {
                continue;
            }
            // The order is configuration, then a dynamic context whose context item is the case's
            // node or else the string "c", then run. Output is compared after trimming.
            q.setConfiguration(config);
            DynamicQueryContext dqc = new DynamicQueryContext(config);
            dqc.setContextItem(test.length > 2 ? (Item)test[2] : new StringValue("c"));
            q.setDynamicContext(dqc);
            StringWriter out = new StringWriter();
            try {
                q.run(new StreamResult(out), props);
                assertEquals(name, expected, out.toString().trim());
            } catch (XPathException e) {
                assertEquals(name + ": " + e.getMessage(), expected, e.getErrorCodeLocalPart());
            }
        }

        // an expression with no compiler
        try {
            // ContextItemExpression has no code generator. generateJava throws
            // UnsupportedOperationException, and its message names the expression class.
            new QueryCompiler(config).generateJava(new ContextItemExpression());
            fail();
        } catch (UnsupportedOperationException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("ContextItemExpression") > 0);
        }
    }

    @Test
    public void generatesAServletThatRunsTheQueryOnGet() throws Exception {
        QueryCompiler qc = new QueryCompiler(new SchemaAwareConfiguration()) {
            protected Expression compileQuery(String text) {
                // The whole query is the sequence 1, 2, 3, so the servlet's body can be checked
                // exactly.
                return seq(1, 2, 3);
            }
        };
        qc.setServletMode(true);
        qc.setClassName("gen.Servlet");
        File dir = Files.createTempDirectory("servlet").toFile();
        qc.setOutputDirectory(dir);
        File java = qc.compileQueryToJava(new ByteArrayInputStream(new byte[0]), null);
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        int rc = ToolProvider.getSystemJavaCompiler().run(null, err, err,
                new String[]{"-d", dir.getPath(), "-cp", System.getProperty("java.class.path"), java.getPath()});
        assertEquals(err.toString(), 0, rc);
        ClassLoader loader = new URLClassLoader(new URL[]{dir.toURI().toURL()}, getClass().getClassLoader());
        Servlet servlet = (Servlet)loader.loadClass("gen.Servlet").newInstance();

        // the container's request and response
        final ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Collects everything the servlet writes into body. isReady and setWriteListener do the
        // least that compiles, and write(int) records each byte.
        final ServletOutputStream out = new ServletOutputStream() {
            public boolean isReady() {
                return true;
            }
            public void setWriteListener(WriteListener listener) {
            }
            public void write(int b) {
                body.write(b);
            }
        };
        // One handler serves both proxies: getMethod answers "GET", getOutputStream answers the
        // capturing stream, and every other call returns null.
        InvocationHandler container = new InvocationHandler() {
            public Object invoke(Object proxy, Method m, Object[] args) {
                return m.getName().equals("getMethod") ? "GET" : m.getName().equals("getOutputStream") ? out : null;
            }
        };
        // Proxies are made in the servlet's loader, so the interfaces seen by the generated class
        // and by the proxies match.
        servlet.service((ServletRequest)Proxy.newProxyInstance(loader, new Class[]{HttpServletRequest.class}, container),
                (ServletResponse)Proxy.newProxyInstance(loader, new Class[]{HttpServletResponse.class}, container));
        // No omit-xml-declaration is given here, so the body starts with the UTF-8 XML
        // declaration, followed by the items joined with spaces.
        assertEquals("<?xml version=\"1.0\" encoding=\"UTF-8\"?>1 2 3", body.toString("UTF-8").trim());
    }
}
