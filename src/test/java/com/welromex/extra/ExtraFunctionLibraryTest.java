/*
 * Tests the vendor extension function library installed in a licensed schema-aware configuration.
 * Calls are built the way the engine compiles them, against a static context written for the test:
 * bound by name, then simplified, type-checked and optimized. They are evaluated in a fresh
 * controller's context, and the results are compared as string values joined by commas. The static
 * context's function library first looks in the functions map, which each test fills before
 * building the calls that name those functions, and otherwise hands the name to the vendor
 * library.
 */
package com.welromex.extra;

import com.welromex.TestLicense;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.expr.ContextItemExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.SuppliedParameterReference;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.UserFunctionCall;
import net.sf.saxon.functions.Evaluate;
import net.sf.saxon.functions.FormatDate;
import net.sf.saxon.functions.FormatNumber;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.DoubleValue;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.ObjectValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * The vendor extension functions, bound through the licensed configuration's library and
 * evaluated with arguments made of literals, parameter references and the context item.
 */
public class ExtraFunctionLibraryTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets a fresh configuration and
     * an empty functions map.
     */
    private SchemaAwareConfiguration config = TestLicense.licensed();
    /** User-defined functions "name#arity" -> body; argument i is in slot i */
    private HashMap functions = new HashMap();

    /**
     * The least static context that binding and type checking need: this configuration, a
     * namespace resolver taken from an IndependentContext, and no default element namespace.
     */
    private StaticContext env = new StaticContext() {
        public net.sf.saxon.Configuration getConfiguration() {
            return config;
        }
        public NamespaceResolver getNamespaceResolver() {
            return new IndependentContext(config).getNamespaceResolver();
        }
        public String getDefaultElementNamespace() {
            return "";
        }
        public FunctionLibrary getFunctionLibrary() {
            return new FunctionLibrary() {
                public Expression bind(StructuredQName name, Expression[] args, StaticContext e) throws XPathException {
                    // Looks up by local name and argument count only, ignoring the namespace. For
                    // example, two arguments to "groups" look up "groups#2".
                    Expression body = (Expression)functions.get(name.getLocalName() + "#" + args.length);
                    if (body == null) {
                        return config.getVendorFunctionLibrary().bind(name, args, e);
                    }
                    // The call is marked confirmed and given its body directly, so no function
                    // declaration is needed. SuppliedParameterReference(i) in the body reads
                    // argument i.
                    UserFunctionCall call = new UserFunctionCall(name, args);
                    call.setConfirmed(true);
                    call.setFunctionBody(body);
                    return call;
                }
            };
        }
    };

    /** A vendor function call, compiled as the engine does: bound, simplified, checked, optimized */
    private Expression call(String name, Expression[] args) throws XPathException {
        // Binds in the vendor namespace through the configuration's own library, with env as the
        // static context passed on to the function.
        Expression e = config.getVendorFunctionLibrary().bind(
                new StructuredQName("saxon", VendorFunctionLibrary.NAMESPACE, name), args, env);
        ExpressionVisitor v = ExpressionVisitor.make(env);
        // Static errors such as a bad regex, a wrong argument count or an unknown function name
        // come out of these three steps, before any evaluation.
        return v.optimize(v.typeCheck(v.simplify(e), null), null);
    }

    private Expression fn(String name, int arity) throws XPathException {
        // function(name, arity) names a user function from the map; after optimizing, it becomes a
        // literal holding the function value.
        return call("function", new Expression[]{lit(name), new Literal(new Int64Value(arity))});
    }

    /**
     * A Value is used as it is, a String becomes a string literal, and anything else must be an
     * Integer, which becomes an Int64Value literal.
     */
    private static Expression lit(Object v) {
        if (v instanceof Value) {
            return Literal.makeLiteral((Value)v);
        }
        return v instanceof String ? Literal.makeLiteral(StringValue.makeStringValue((String)v))
                : new Literal(new Int64Value(((Integer)v).intValue()));
    }

    /**
     * Each element goes through lit and is unwrapped to its value, so integers, strings and values
     * can be mixed in one sequence literal.
     */
    private static Expression seq(Object[] items) {
        List list = new ArrayList();
        for (int i = 0; i < items.length; i++) {
            list.add(((Literal)lit(items[i])).getValue());
        }
        return new Literal(new SequenceExtent(list));
    }

    /** The string values of the result, joined by "," */
    private String eval(Expression e) throws XPathException {
        SequenceIterator it = e.iterate(new Controller(config).newXPathContext());
        StringBuffer sb = new StringBuffer();
        for (Item item; (item = it.next()) != null; ) {
            sb.append(sb.length() == 0 ? "" : ",").append(item.getStringValue());
        }
        return sb.toString();
    }

    /**
     * Returns "no error" when evaluation succeeds, so that an unexpected success shows up as a
     * plain string mismatch.
     */
    private String errorCode(Expression[] callArgs, String name) {
        try {
            eval(call(name, callArgs));
            return "no error";
        } catch (XPathException e) {
            return e.getErrorCodeLocalPart();
        }
    }

    @Test
    public void bindsRegisteredFunctionsByNameAndArity() throws Exception {
        VendorFunctionLibrary lib = config.getVendorFunctionLibrary();
        assertTrue(lib instanceof ExtraFunctionLibrary);
        String[] names = {"analyze-string", "call", "find", "function", "for-each-group", "index",
                "result-document", "try", "format-date", "format-dateTime", "format-time", "format-number"};
        Class[] classes = {AnalyzeStringFunction.class, DynamicFunctionCall.class, Find.class, DynamicFunction.class,
                ForEachGroupFunction.class, Index.class, ResultDocumentFunction.class, Try.class,
                FormatDate.class, FormatDate.class, FormatDate.class, FormatNumber.class};
        // The expected opcode for each name, in the same order as names and classes.
        int[] opcodes = {0, 0, 0, 0, 0, 0, 0, 0, 521, 519, 520, 0};
        for (int i = 0; i < names.length; i++) {
            // Each function is bound with its minimum number of arguments, as string literals
            // "x0", "x1" and so on. The first argument must be kept as the very same object.
            int arity = lib.getEntry(names[i]).minArguments;
            Expression[] args = new Expression[arity];
            for (int a = 0; a < arity; a++) {
                args[a] = lit("x" + a);
            }
            SystemFunction f = (SystemFunction)lib.bind(
                    new StructuredQName("saxon", VendorFunctionLibrary.NAMESPACE, names[i]), args, env);
            assertSame(names[i], classes[i], f.getClass());
            assertEquals(names[i], opcodes[i], f.getDetails().opcode);
            assertEquals(arity, f.getNumberOfArguments());
            assertSame(args[0], f.getArguments()[0]);
        }
        // An unknown name in the vendor namespace binds to null rather than throwing.
        assertNull(lib.bind(new StructuredQName("saxon", VendorFunctionLibrary.NAMESPACE, "nosuch"),
                new Expression[0], env));
    }

    @Test
    public void tryGivesFirstResultOrCatches() throws Exception {
        // When the first argument succeeds, its value is the result and the fallback is not used.
        assertEquals("1", eval(call("try", new Expression[]{lit(1), lit(2)})));
        Expression eq = new GeneralComparison(lit(3), Token.EQUALS, lit(3));
        assertEquals("true", eval(call("try", new Expression[]{eq, lit("fallback")})));
        // the context item is undefined, so the first argument fails
        assertEquals("fallback", eval(call("try", new Expression[]{new ContextItemExpression(), lit("fallback")})));
        functions.put("zero#0", lit("caught"));
        // When the fallback is a zero-argument function, it is called on failure, giving "caught".
        assertEquals("caught", eval(call("try", new Expression[]{new ContextItemExpression(), fn("zero", 0)})));
        // A one-argument fallback receives the error as a node. Its serialization carries the
        // error code as an attribute and a message element.
        functions.put("report#1", new SuppliedParameterReference(0));
        Expression t = call("try", new Expression[]{new ContextItemExpression(), fn("report", 1)});
        String doc = QueryResult.serialize((NodeInfo)t.iterate(new Controller(config).newXPathContext()).next());
        assertTrue(doc, doc.contains("code=\"XPDY0002\"") && doc.contains("<message>The context item is undefined"));
    }

    @Test
    public void indexAndFindLookUpByKey() throws Exception {
        Evaluate.PreparedExpression use = new Evaluate.PreparedExpression();
        use.expression = new GeneralComparison(new ContextItemExpression(), Token.EQUALS, lit(2));
        // Indexes (1, 2, 3, 2) keyed by "item = 2", so each item's key is true or false. find with
        // true gives 2,2 and with false gives 1,3, both in input order, and find with no key gives
        // every item.
        Expression idx = call("index", new Expression[]{seq(new Object[]{1, 2, 3, 2}), new Literal(new ObjectValue(use))});
        // The index is evaluated once into a literal, so the find calls that follow share one
        // index value.
        Expression idxValue = new Literal((Value)idx.evaluateItem(new Controller(config).newXPathContext()));
        assertEquals("2,2", eval(call("find", new Expression[]{idxValue, lit(BooleanValue.TRUE)})));
        assertEquals("1,3", eval(call("find", new Expression[]{idxValue, lit(BooleanValue.FALSE)})));
        assertEquals("1,2,3,2", eval(call("find", new Expression[]{idxValue})));
        // keyed by the item itself, with the codepoint collation named; numbers match across types
        use = new Evaluate.PreparedExpression();
        use.expression = new ContextItemExpression();
        idx = call("index", new Expression[]{seq(new Object[]{1, 2, 3, 2}), new Literal(new ObjectValue(use)),
                lit("http://www.w3.org/2005/xpath-functions/collation/codepoint")});
        idxValue = new Literal((Value)idx.evaluateItem(new Controller(config).newXPathContext()));
        // Here each item is its own key. Double 2.0 matches both integer 2s and 3 matches 3, while
        // 9 matches nothing, giving "2,3,2". An untyped "2" finds nothing.
        assertEquals("2,3,2", eval(call("find", new Expression[]{idxValue,
                seq(new Object[]{new DoubleValue(2.0, BuiltInAtomicType.DOUBLE), 3, 9})})));
        assertEquals("", eval(call("find", new Expression[]{idxValue, new Literal(new UntypedAtomicValue("2"))})));
    }

    @Test
    public void forEachGroupCallsActionPerGroup() throws Exception {
        functions.put("same#1", new SuppliedParameterReference(0));
        functions.put("isTwo#1", new GeneralComparison(new SuppliedParameterReference(0), Token.EQUALS, lit(2)));
        // Grouping by isTwo forms the false group (1, 3) and the true group (2, 2), in order of
        // first appearance. The action "same" returns each group, so the result is "1,3,2,2".
        // Grouping strings by value gives a,a then b.
        assertEquals("1,3,2,2", eval(call("for-each-group",
                new Expression[]{seq(new Object[]{1, 2, 3, 2}), fn("isTwo", 1), fn("same", 1)})));
        assertEquals("a,a,b", eval(call("for-each-group",
                new Expression[]{seq(new Object[]{"a", "b", "a"}), fn("same", 1), fn("same", 1)})));
    }

    @Test
    public void analyzeStringCallsMatchingAndNonMatchingFunctions() throws Exception {
        // groups#2 returns its second argument, the captured groups, and dash#1 replaces each
        // non-matching part. For "a1xb2": "a1" gives a,1, "x" gives -, and "b2" gives b,2.
        functions.put("groups#2", new SuppliedParameterReference(1));
        functions.put("dash#1", lit("-"));
        functions.put("same#1", new SuppliedParameterReference(0));
        assertEquals("a,1,-,b,2", eval(call("analyze-string",
                new Expression[]{lit("a1xb2"), lit("([a-z])([0-9])"), fn("groups", 2), fn("dash", 1)})));
        // The fifth argument "i" makes "A1" match the lowercase pattern, and the non-matching "!"
        // is returned as it is by "same".
        assertEquals("A,1,!", eval(call("analyze-string",
                new Expression[]{lit("A1!"), lit("([a-z])([0-9])"), fn("groups", 2), fn("same", 1), lit("i")})));
    }

    @Test
    public void functionAndCallInvokeTheNamedFunction() throws Exception {
        functions.put("isFive#1", new GeneralComparison(new SuppliedParameterReference(0), Token.EQUALS, lit(5)));
        Expression f = fn("isFive", 1);
        // Optimizing has folded the function(...) call into a literal that holds a
        // FirstClassFunction.
        assertTrue(((Literal)f).getValue() instanceof FirstClassFunction);
        assertEquals("true", eval(call("call", new Expression[]{f, lit(5)})));
        assertEquals("false", eval(call("call", new Expression[]{f, lit(3)})));
    }

    @Test
    public void resultDocumentWritesWithTheGivenProperties() throws Exception {
        File dir = Files.createTempDirectory("rd").toFile();
        NodeInfo content = config.buildDocument(new StreamSource(new StringReader("<a><b>x</b></a>")));
        // Serialization properties are given as attributes of an element. The first omits the XML
        // declaration; the second indents and keeps the declaration.
        String[] props = {"<p method='xml' omit-xml-declaration='yes'/>", "<p method='xml' indent='yes'/>"};
        String[] expected = {"<a><b>x</b></a>", "?>\n<a>\n"};
        for (int i = 0; i < props.length; i++) {
            NodeInfo p = (NodeInfo)config.buildDocument(new StreamSource(new StringReader(props[i])))
                    .iterateAxis(Axis.CHILD).next();
            File out = new File(dir, "out" + i + ".xml");
            // an absolute file: URI, and an absolute path
            String href = (i == 0 ? out.toURI().toString() : out.getAbsolutePath());
            eval(call("result-document", new Expression[]{lit(href), new Literal(Value.asValue(content)),
                    new Literal(Value.asValue(p))}));
            // Carriage returns are removed, so the indentation check gives the same result
            // whatever the platform's line ending.
            String written = new String(Files.readAllBytes(out.toPath()), "UTF-8").replaceAll("\r", "");
            assertTrue(written, i == 0 ? written.trim().equals(expected[i]) : written.contains(expected[i]));
        }
    }

    @Test
    public void errorsGiveTheirCodes() throws Exception {
        functions.put("one#1", new SuppliedParameterReference(0));
        // A one-argument function called with two arguments fails with XPTY0004.
        assertEquals("XPTY0004", errorCode(new Expression[]{fn("one", 1), lit(1), lit(2)}, "call"));
        try {
            // An unknown function name fails with XPST0017 while the call is being compiled,
            // before evaluation.
            fn("nosuch", 1);
            fail();
        } catch (XPathException e) {
            assertEquals("XPST0017", e.getErrorCodeLocalPart());
        }
        try {
            // A pattern given as a literal is compiled during the static steps, so an invalid
            // regex fails in call with FORX0002.
            call("analyze-string", new Expression[]{lit("a"), lit("(["), fn("one", 1), fn("one", 1)});
            fail();
        } catch (XPathException e) {
            assertEquals("FORX0002", e.getErrorCodeLocalPart());
        }
        try {
            // try with three arguments is rejected with XPST0017 while binding.
            call("try", new Expression[]{lit(1), lit(2), lit(3)});
            fail();
        } catch (XPathException e) {
            assertEquals("XPST0017", e.getErrorCodeLocalPart());
        }
        Evaluate.PreparedExpression use = new Evaluate.PreparedExpression();
        use.expression = new ContextItemExpression();
        Expression idx = new Literal((Value)call("index", new Expression[]{seq(new Object[]{1, 2}),
                new Literal(new ObjectValue(use))}).evaluateItem(new Controller(config).newXPathContext()));
        // The index is keyed by integers, and looking it up with the string "2" fails with
        // XPTY0004 rather than finding nothing.
        assertEquals("XPTY0004", errorCode(new Expression[]{idx, lit("2")}, "find"));
        // A collation URI that is not recognised makes index fail with FOCH0002.
        assertEquals("FOCH0002", errorCode(new Expression[]{seq(new Object[]{1}), new Literal(new ObjectValue(use)),
                lit("http://example.com/collation")}, "index"));
    }
}
