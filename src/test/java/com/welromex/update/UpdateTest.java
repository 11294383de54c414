/*
 * Exercises the update expressions end to end. Each test builds small documents and wraps target
 * and source nodes in literal expressions. One or more update expressions then add primitives to a
 * single pending update list, the list is applied, and the serialized tree is compared. The
 * schema-aware configuration and one XPath context made from a controller on it are instance
 * fields, so JUnit sets them up again for every test instance. The copy-modify tests build a let
 * clause through a stubbed UpdateParser and evaluate it on that context, and the failure tests
 * compare only the error code raised.
 */
package com.welromex.update;

import com.welromex.TestLicense;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Configuration;
import net.sf.saxon.Controller;
import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.functions.FunctionLibrary;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.AxisIterator;
import net.sf.saxon.om.InscopeNamespaceResolver;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.om.Validation;
import net.sf.saxon.instruct.CopyOf;
import net.sf.saxon.query.QueryModule;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;

import org.junit.Test;

import static org.junit.Assert.*;

public class UpdateTest {

    /**
     * Every document below is built with this configuration, so the schema added in revalidation()
     * is the one its STRICT updates check against.
     */
    private SchemaAwareConfiguration config = TestLicense.licensed();
    /**
     * Pending updates are both collected and applied with this context, and modify() opens its
     * stack frame on it.
     */
    private XPathContextMajor context = new Controller(config).newXPathContext();

    /**
     * Updates change the returned tree in place, so later assertions in one test see the changes
     * made by earlier ones.
     */
    private NodeInfo doc(String xml) throws XPathException {
        return config.buildDocument(new StreamSource(new StringReader(xml)));
    }

    /** The first descendant (or attribute "@x", text "#text", comment "#comment", PI "#pi") named so */
    private static NodeInfo find(NodeInfo start, String name) {
        // Walks descendant-or-self in document order, so the start node is tested first and the
        // first match wins: find(d, "b") on <a><b/><c>t</c></a> returns b before reaching c.
        AxisIterator it = start.iterateAxis(Axis.DESCENDANT_OR_SELF);
        for (NodeInfo n; (n = (NodeInfo)it.next()) != null; ) {
            // For an attribute name, each visited node's attributes are scanned after dropping the
            // leading @; nodes that are not elements simply have none.
            if (name.startsWith("@")) {
                AxisIterator atts = n.iterateAxis(Axis.ATTRIBUTE);
                for (NodeInfo a; (a = (NodeInfo)atts.next()) != null; ) {
                    if (a.getDisplayName().equals(name.substring(1))) return a;
                }
            } else if (name.equals(kindName(n)) || (n.getNodeKind() == Type.ELEMENT && name.equals(n.getDisplayName()))) {
                return n;
            }
        }
        // Throwing makes a misspelled target fail at the lookup rather than later as a null
        // operand.
        throw new AssertionError("no " + name);
    }

    /**
     * Gives the pseudo-names find uses for the three node kinds that have no usable name; every
     * other kind yields null.
     */
    private static String kindName(NodeInfo n) {
        switch (n.getNodeKind()) {
            case Type.TEXT: return "#text";
            case Type.COMMENT: return "#comment";
            case Type.PROCESSING_INSTRUCTION: return "#pi";
            default: return null;
        }
    }

    /**
     * Wraps nodes in a literal sequence that evaluates to exactly these nodes; nodes() with no
     * arguments is the empty sequence.
     */
    private static Expression nodes(NodeInfo... n) {
        return new Literal(new SequenceExtent(n));
    }

    /**
     * A string literal, used as a new name or a new value.
     */
    private static Expression str(String s) {
        return new Literal(new StringValue(s));
    }

    /**
     * Leaves out the XML declaration so the result compares against bare markup.
     */
    private static String ser(NodeInfo node) throws XPathException {
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        QueryResult.serialize(node, new StreamResult(sw), props);
        return sw.toString();
    }

    /** Evaluate the updates into one pending update list, apply it, and serialize the document */
    private String update(NodeInfo doc, int revalidation, Expression... updates) throws XPathException {
        // A single list collects every primitive, so updates from separate expressions are checked
        // against each other and applied together.
        PendingUpdateListImpl pul = (PendingUpdateListImpl)config.newPendingUpdateList();
        for (int i = 0; i < updates.length; i++) {
            // Evaluation only adds primitives; the tree stays unchanged until apply, as
            // conflicts() confirms by serializing the document after failed lists.
            updates[i].evaluatePendingUpdates(context, pul);
        }
        pul.apply(context, revalidation);
        // fails() passes a null document because it only wants the exception.
        return doc == null ? null : ser(doc);
    }

    private String update(NodeInfo doc, Expression e) throws XPathException {
        return update(doc, Validation.SKIP, e);
    }

    private void fails(String code, Expression... updates) {
        try {
            // The error may come from collecting or from applying; both happen inside the try, so
            // either is caught.
            update(null, Validation.SKIP, updates);
            fail("no " + code);
        } catch (XPathException e) {
            // The error message is the assertion text, so a wrong code shows what actually
            // happened.
            assertEquals(e.getMessage(), code, e.getErrorCodeLocalPart());
        }
    }

    /** Insert the source at a position (InsertExpression's token) to the named node of a fresh document */
    private String insert(Expression source, String target, int position) throws XPathException {
        // A fresh target document on every call keeps the insert cases independent of each other.
        NodeInfo d = doc("<a><b/><c>t</c></a>");
        return update(d, new InsertExpression(source, nodes(find(d, target)), position, 3));
    }

    @Test
    public void insert() throws XPathException {
        NodeInfo src = doc("<s n='1'><p/><q/></s>");
        NodeInfo p = find(src, "p"), q = find(src, "q");
        // The expected strings show each token's effect on <a><b/><c>t</c></a>: 99 and 96 on a
        // append after c, 95 on a puts the source before b, 98 on b puts it before b, and 97 on
        // the text node puts it right after t.
        assertEquals("<a><b/><c>t</c><p/><q/></a>", insert(nodes(p, q), "a", 99));
        assertEquals("<a><p/><b/><c>t</c></a>", insert(nodes(p), "a", 95));
        assertEquals("<a><b/><c>t</c><q/></a>", insert(nodes(q), "a", 96));
        assertEquals("<a><p/><b/><c>t</c></a>", insert(nodes(p), "b", 98));
        assertEquals("<a><b/><c>t<q/></c></a>", insert(nodes(q), "#text", 97));
        // An attribute node inserted into b becomes an attribute of b, not a child.
        assertEquals("<a><b n=\"1\"/><c>t</c></a>", insert(nodes(find(src, "@n")), "b", 99));
        NodeInfo d = doc("<a xmlns:r='urn:r'><b/></a>");
        // Adjacent strings become one text node with a space between them, as the expected x y
        // shows, and the p node is copied after that text.
        Expression text = new Literal(new SequenceExtent(new Item[]{new StringValue("x"), new StringValue("y"), find(src, "p")}));
        // The namespace declaration on a survives the insert.
        assertEquals("<a xmlns:r=\"urn:r\"><b>x y<p/></b></a>", update(d, new InsertExpression(text, nodes(find(d, "b")), 99, 4)));
        // The source document is unchanged, so the nodes inserted above were copies.
        assertEquals("<s n=\"1\"><p/><q/></s>", ser(src));
        // Asking the configuration for an updating parser yields an UpdateParser.
        assertTrue(config.newQueryParser(true) instanceof UpdateParser);
    }

    @Test
    public void delete() throws XPathException {
        // Targets cover an element, an attribute, a text node and a comment; b is listed twice and
        // is still removed once, without error.
        NodeInfo d = doc("<a x='1'><b/>t<!--c--><c/></a>");
        assertEquals("<a><c/></a>", update(d, new DeleteExpression(
                nodes(find(d, "b"), find(d, "@x"), find(d, "#text"), find(d, "#comment"), find(d, "b")))));
    }

    @Test
    public void replaceNode() throws XPathException {
        NodeInfo src = doc("<s n='1' m='2'><p/><q/></s>");
        NodeInfo d = doc("<a x='0'><b/><c/></a>");
        // Both replacements go into one list: b becomes p and q, and attribute x becomes n.
        assertEquals("<a n=\"1\"><p/><q/><c/></a>", update(d, Validation.SKIP,
                new ReplaceNodeExpression(nodes(find(d, "b")), nodes(find(src, "p"), find(src, "q")), 4),
                new ReplaceNodeExpression(nodes(find(d, "@x")), nodes(find(src, "@n")), 4)));
        // Reuses the changed d, where p and q now exist; replacing each with an empty sequence
        // removes it.
        assertEquals("<a n=\"1\"><c/></a>", update(d, Validation.SKIP,
                new ReplaceNodeExpression(nodes(find(d, "p")), nodes(), 4),
                new ReplaceNodeExpression(nodes(find(d, "q")), nodes(), 4)));
        // An attribute replaced by nothing is likewise removed.
        assertEquals("<a><c/></a>", update(d, new ReplaceNodeExpression(nodes(find(d, "@n")), nodes(), 4)));
    }

    @Test
    public void replaceValue() throws XPathException {
        NodeInfo d = doc("<a x='0'>t<b>old<c/>more</b><!--c--><?pi v?></a>");
        // Replacing an element's value drops all its children, the text and the c element alike,
        // and leaves a single text node; the attribute, text, comment and PI targets keep their
        // node and only get the new string.
        assertEquals("<a x=\"1\">u<b>new</b><!--d--><?pi w?></a>", update(d, Validation.SKIP,
                new ReplaceValueExpression(nodes(find(d, "b")), str("new")),
                new ReplaceValueExpression(nodes(find(d, "@x")), str("1")),
                new ReplaceValueExpression(nodes(find(d, "#text")), str("u")),
                new ReplaceValueExpression(nodes(find(d, "#comment")), str("d")),
                new ReplaceValueExpression(nodes(find(d, "#pi")), str("w"))));
    }

    @Test
    public void rename() throws XPathException {
        NodeInfo d = doc("<a xmlns:p='urn:p' x='0'><b/><?pi v?></a>");
        // The p prefix in the new names is resolved against the namespaces in scope on a, so p:c
        // and p:y land in urn:p and reuse the existing declaration.
        InscopeNamespaceResolver ns = new InscopeNamespaceResolver(find(d, "a"));
        assertEquals("<a xmlns:p=\"urn:p\" p:y=\"0\"><p:c/><?qi v?></a>", update(d, Validation.SKIP,
                new RenameExpression(nodes(find(d, "b")), str("p:c"), ns, ""),
                new RenameExpression(nodes(find(d, "@x")), str("p:y"), ns, ""),
                new RenameExpression(nodes(find(d, "#pi")), str("qi"), ns, "")));
    }

    /** let $x := copy of source: the copy clause that the update parser makes of "copy $x := source modify () return ()" */
    private static LetExpression copyOf(final NodeInfo source) throws XPathException {
        // Entries 4, 6 and 8 are the operand slots that the stub's parseExprSingle fills.
        final int[] tokens = {219, 21, 201, 52, 0, 60, 0, 25, 0, -1};    // token 0: an operand
        // The anonymous subclass feeds tokens from the array and stubs out name resolution,
        // variable scoping and locations, so only the parser's own handling of the copy clause
        // runs.
        UpdateParser parser = new UpdateParser() {
            int i = 0;
            {
                // A stub module that answers the environment questions the parser asks, with no
                // default element namespace.
                env = new QueryModule() {
                    public Configuration getConfiguration() { return null; }
                    public NamespaceResolver getNamespaceResolver() { return null; }
                    public String getDefaultElementNamespace() { return ""; }
                    public FunctionLibrary getFunctionLibrary() { return null; }
                };
                // The stream starts on tokens[0], carrying the variable name x.
                t.currentToken = tokens[0];
                t.currentTokenValue = "x";
            }
            protected void nextToken() { t.currentToken = tokens[++i]; }
            // Asserts that the parser stands on the token it wants, instead of reporting a syntax
            // error.
            protected void expect(int token) { assertEquals(token, t.currentToken); }
            // Operand slots are filled with literals. At tokens[4] the index is 4 and nextToken
            // moves it to 5, so that operand returns the source; at tokens[6] and tokens[8] the
            // index becomes 7 and 9, which gives empty sequences for modify and return.
            protected Expression parseExprSingle() throws XPathException {
                if (t.currentToken != 0) return super.parseExprSingle();
                nextToken();
                return i == 5 ? nodes(source) : nodes();
            }
            // Every name becomes a no-namespace name, so the variable is plain x.
            protected StructuredQName makeStructuredQName(String name, boolean useDefault) { return new StructuredQName("", "", name); }
            // Scoping is turned off; modify() wires references to the let by hand instead.
            protected void declareRangeVariable(Binding declaration) {}
            protected void undeclareRangeVariable() {}
            protected void setLocation(Expression exp, int offset) {}
        };
        // The cast relies on the parsed copy clause coming back as a let expression.
        return (LetExpression)parser.parseExprSingle();
    }

    /** copy $x := ... modify update return $x, evaluated */
    private NodeInfo modify(LetExpression let, Expression update, int revalidation) throws XPathException {
        // The update and the return both refer to the let variable, so the copy is both the target
        // of the update and the result.
        CopyModifyExpression cm = new CopyModifyExpression(update, new LocalVariableReference(let), revalidation);
        // The same variable is registered as the copy binding; conflicts() shows that a target
        // outside it is rejected with XUDY0014.
        cm.setCopyBindings(new LocalVariableReference(let));
        // Replacing the let's action makes evaluating the let run copy, modify and return in turn.
        let.setAction(cm);
        // Opens a frame with one slot for the variable the let binds.
        context.openStackFrame(1);
        return (NodeInfo)let.evaluateItem(context);
    }

    @Test
    public void copyModifyAndPut() throws Exception {
        NodeInfo d = doc("<a><b/></a>");
        LetExpression x = copyOf(find(d, "a"));
        // Renaming the copy leaves d untouched, as the next assertion checks.
        assertEquals("<z><b/></z>", ser(modify(x, new RenameExpression(new LocalVariableReference(x), str("z"), null, ""), Validation.SKIP)));
        assertEquals("<a><b/></a>", ser(d));
        File f = File.createTempFile("put", ".xml");
        f.deleteOnExit();
        // A put primitive and a delete share one list; the file then contains <a/>, so the
        // document is written with the delete already applied.
        PendingUpdateListImpl pul = (PendingUpdateListImpl)config.newPendingUpdateList();
        pul.addPutAction(d, f.toURI().toString());
        new DeleteExpression(nodes(find(d, "b"))).evaluatePendingUpdates(context, pul);
        pul.apply(context, Validation.SKIP);
        // Only containment is checked, so any declaration written before the element does not
        // matter.
        assertTrue(new String(Files.readAllBytes(f.toPath()), "UTF-8").indexOf("<a/>") >= 0);
    }

    @Test
    public void revalidation() throws Exception {
        // Declares a with an integer attribute n, against which the STRICT updates below
        // revalidate.
        config.addSchemaSource(new StreamSource(new StringReader(
                "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'><xs:element name='a'><xs:complexType>" +
                "<xs:attribute name='n' type='xs:integer'/></xs:complexType></xs:element></xs:schema>")), null);
        NodeInfo d = doc("<a n='1'/>");
        // Strict revalidation after the value change leaves @n annotated as xs:integer.
        update(d, Validation.STRICT, new ReplaceValueExpression(nodes(find(d, "@n")), str("2")));
        assertEquals("integer", config.getNamePool().getLocalName(find(d, "@n").getTypeAnnotation()));
        // Evaluating only the let's bound expression copies d, and the copy keeps the annotation.
        NodeInfo copy = (NodeInfo)copyOf(d).getSequence().evaluateItem(context);
        assertEquals("integer", config.getNamePool().getLocalName(find(copy, "@n").getTypeAnnotation()));
        try {
            // A value that is not an integer fails revalidation; only the presence of an error
            // code is checked.
            update(d, Validation.STRICT, new ReplaceValueExpression(nodes(find(d, "@n")), str("x")));
            fail("invalid update accepted");
        } catch (XPathException e) {
            assertNotNull(e.getMessage(), e.getErrorCodeLocalPart());
        }
        d = doc("<a n='1'/>");
        NodeInfo src = doc("<s><!--c--><y/></s>");
        LetExpression x = copyOf(d);
        // The copy is of the document node, so the comment goes beside the root element, and the
        // original stays as built.
        NodeInfo c = modify(x, new InsertExpression(nodes(find(src, "#comment")), new LocalVariableReference(x), 96, 3), Validation.STRICT);
        assertEquals("<a n=\"1\"/><!--c--> <a n=\"1\"/>", ser(c) + " " + ser(d));
        assertEquals("integer", config.getNamePool().getLocalName(find(c, "@n").getTypeAnnotation()));
        x = copyOf(d);
        try {
            // A second element at the document's top level is rejected, with a message that
            // mentions top-level.
            modify(x, new InsertExpression(nodes(find(src, "y")), new LocalVariableReference(x), 96, 3), Validation.STRICT);
            fail("invalid copy accepted");
        } catch (XPathException e) {
            assertTrue(e.getMessage(), e.getMessage().indexOf("top-level") >= 0);
        }
    }

    @Test
    public void conflicts() throws XPathException {
        NodeInfo d = doc("<a x='0'><b/></a>");
        // Each literal is reused across expressions, so two updates in one list hit the very same
        // node.
        Expression b = nodes(find(d, "b")), x = nodes(find(d, "@x")), a = nodes(find(d, "a"));
        InscopeNamespaceResolver q1 = new InscopeNamespaceResolver(find(doc("<s xmlns:q='urn:1'/>"), "s"));
        InscopeNamespaceResolver q2 = new InscopeNamespaceResolver(find(doc("<s xmlns:q='urn:2'/>"), "s"));
        fails("XUDY0015", new RenameExpression(b, str("y"), null, ""), new RenameExpression(b, str("z"), null, ""));
        fails("XUDY0016", new ReplaceNodeExpression(b, nodes(), 4), new ReplaceNodeExpression(b, nodes(), 4));
        fails("XUDY0016", new ReplaceNodeExpression(x, nodes(), 4), new ReplaceNodeExpression(x, nodes(), 4));
        fails("XUDY0017", new ReplaceValueExpression(b, str("1")), new ReplaceValueExpression(b, str("2")));
        // The two renames bind the same prefix q to different namespaces, one on a and one on its
        // attribute.
        fails("XUDY0024", new RenameExpression(a, str("q:a"), q1, ""), new RenameExpression(x, str("q:x"), q2, ""));
        // None of the failed lists changed d.
        assertEquals("<a x=\"0\"><b/></a>", ser(d));
        LetExpression let = copyOf(find(d, "a"));
        try {
            // The update targets b in the original document rather than in the copy, so applying
            // it is refused.
            modify(let, new RenameExpression(b, str("z"), null, ""), Validation.SKIP);
            fail("original updated");
        } catch (XPathException e) {
            assertEquals("XUDY0014", e.getErrorCodeLocalPart());
        }
    }

    @Test
    public void wrongTargetsAndContent() throws XPathException {
        NodeInfo d = doc("<a xmlns:p='urn:p' x='0'><b/>t<!--c--><?pi v?></a>");
        Expression b = nodes(find(d, "b")), x = nodes(find(d, "@x")), t = nodes(find(d, "#text"));
        // att is an attribute from another document, and doc is the document node itself.
        Expression doc = nodes(d), att = nodes(find(doc("<s n='1'/>"), "@n"));
        // Evaluating a copy-of on its own yields a copy of b that has no parent.
        Expression parentless = nodes((NodeInfo)new CopyOf(b, true, Validation.STRIP, null, true).evaluateItem(context));
        fails("XUTY0005", new InsertExpression(b, t, 99, 3));
        fails("XUTY0006", new InsertExpression(b, x, 98, 3));
        // The source mixes an element with an attribute that follows it.
        fails("XUTY0004", new InsertExpression(nodes(find(d, "b"), find(d, "@x")), b, 99, 3));
        fails("XUTY0022", new InsertExpression(att, doc, 99, 3));
        fails("XUDY0030", new InsertExpression(att, nodes(find(d, "a")), 97, 3));
        fails("XUDY0027", new InsertExpression(b, nodes(), 99, 3));
        fails("XUDY0020", new DeleteExpression(doc));
        fails("XUTY0008", new ReplaceNodeExpression(doc, b, 4));
        // A target without a parent cannot be replaced.
        fails("XUDY0009", new ReplaceNodeExpression(parentless, b, 4));
        fails("XUTY0011", new ReplaceNodeExpression(b, att, 4));
        fails("XUTY0011", new ReplaceNodeExpression(x, b, 4));
        // Two copies of the attribute itself as its replacement fail with the same code.
        fails("XUTY0011", new ReplaceNodeExpression(x, nodes(find(d, "@x"), find(d, "@x")), 4));
        // Comment values with a double or trailing hyphen, and a PI value containing ?>, are
        // rejected.
        fails("XQDY0072", new ReplaceValueExpression(nodes(find(d, "#comment")), str("a--b")));
        fails("XQDY0072", new ReplaceValueExpression(nodes(find(d, "#comment")), str("ab-")));
        fails("XQDY0026", new ReplaceValueExpression(nodes(find(d, "#pi")), str("?>")));
        fails("XUTY0028", new ReplaceValueExpression(doc, str("v")));
        // This resolver binds p to urn:other, which clashes with the p bound to urn:p in d.
        InscopeNamespaceResolver ns = new InscopeNamespaceResolver(find(doc("<s xmlns:p='urn:other'/>"), "s"));
        fails("XUTY0012", new RenameExpression(t, str("z"), ns, ""));
        // 1z is not a valid name and u has no binding here; both give XQDY0074.
        fails("XQDY0074", new RenameExpression(b, str("1z"), ns, ""));
        fails("XQDY0074", new RenameExpression(b, str("u:z"), ns, ""));
        fails("XUDY0025", new RenameExpression(nodes(find(d, "#pi")), str("p:z"), ns, ""));
        fails("XUDY0023", new RenameExpression(b, str("p:z"), ns, ""));
        // Every failing case left d exactly as built.
        assertEquals("<a xmlns:p=\"urn:p\" x=\"0\"><b/>t<!--c--><?pi v?></a>", ser(d));
    }
}
