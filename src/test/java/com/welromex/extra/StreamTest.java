/*
 * Checks saxon:stream(). The vendor function is bound with a literal request string, then
 * simplified, type-checked and optimized as the compiler would, and each returned node is
 * described on its own line. Results are compared with a walk of descendants in the fully built
 * tree of the same file. streamErrors matches message fragments for malformed requests. The last
 * test drives a WatchManager with element events directly to check that a watch whose activate
 * returns no receiver is still deactivated once. The TemporaryFolder rule gives each test its own
 * files.
 */
package com.welromex.extra;

import com.welromex.TestLicense;
import com.welromex.schema.Selection;
import com.welromex.validate.SchemaAwareConfiguration;
import com.welromex.validate.Watch;

import java.io.File;
import java.nio.file.Files;

import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.Controller;
import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.sxpath.IndependentContext;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.StringValue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

/**
 * saxon:stream() over documents in a temp folder, compared with selecting from the whole tree.
 */
public class StreamTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private SchemaAwareConfiguration config = TestLicense.licensed();

    private IndependentContext env = new IndependentContext(config);

    private static final String DOC = "<r xmlns:p='urn:p'><a id='1'><b x='1'>t1</b><a id='2'><b x='2'/></a></a>"
            + "<c><b x='3' y='0'/><!--k--></c><p:a id='4'><b/></p:a></r>";

    /**
     * The file is written as UTF-8, and its file: URI is returned for embedding inside doc('...').
     */
    private String file(String name, String content) throws Exception {
        File f = tmp.newFile(name);
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f.toURI().toString();
    }

    /** Call saxon:stream(request) as the engine compiles it, and give the items' descriptions */
    private String stream(String request) throws XPathException {
        // Declaring p on the shared context lets requests use prefixed steps such as /r/p:a.
        env.declareNamespace("p", "urn:p");
        Expression e = config.getVendorFunctionLibrary().bind(new StructuredQName("saxon", VendorFunctionLibrary.NAMESPACE,
                "stream"), new Expression[]{Literal.makeLiteral(StringValue.makeStringValue(request))}, env);
        ExpressionVisitor v = ExpressionVisitor.make(env);
        // Simplify, type-check, then optimize: the same order in which compiled expressions are
        // prepared.
        e = v.optimize(v.typeCheck(v.simplify(e), null), null);
        SequenceIterator it = e.iterate(new Controller(config).newXPathContext());
        StringBuffer sb = new StringBuffer();
        for (Item item; (item = it.next()) != null; ) {
            // Every returned item is expected to be a node; any other item would fail the cast.
            sb.append(describe((NodeInfo)item)).append('\n');
        }
        return sb.toString();
    }

    private static String describe(NodeInfo n) throws XPathException {
        if (n.getNodeKind() == Type.ATTRIBUTE) {
            return "@" + n.getDisplayName() + "=" + n.getStringValue();
        }
        return QueryResult.serialize(n).trim();
    }

    /** The elements named local in the tree (or the attributes so named), in document order */
    private String select(NodeInfo tree, String local, boolean attribute) throws XPathException {
        // The name is looked up in no namespace, so p:a is not counted among the a elements, and
        // the walk keeps document order. In attribute mode, each element carrying the attribute
        // adds one @local=value line.
        int fp = config.getNamePool().allocate("", "", local) & 0xfffff;
        StringBuffer sb = new StringBuffer();
        SequenceIterator it = tree.iterateAxis(Axis.DESCENDANT);
        for (NodeInfo n; (n = (NodeInfo)it.next()) != null; ) {
            if (attribute ? n.getAttributeValue(fp) != null : n.getFingerprint() == fp) {
                sb.append(attribute ? "@" + local + "=" + n.getAttributeValue(fp) : describe(n)).append('\n');
            }
        }
        return sb.toString();
    }

    @Test
    public void streamSelectsWhatTheTreeSelects() throws Exception {
        String uri = file("d.xml", DOC);
        NodeInfo tree = config.buildDocument(new StreamSource(uri));
        // nested matches come out outer first, each a whole copy with its in-scope namespaces
        String as = stream("doc('" + uri + "')//a");
        assertEquals(select(tree, "a", false), as);
        // The copy carries the p namespace declared on r, even though a itself does not use it.
        assertTrue(as, as.startsWith("<a xmlns:p=\"urn:p\" id=\"1\">"));
        assertEquals(select(tree, "b", false), stream("doc('" + uri + "')//b"));
        // A leading space and double-quoted URIs are accepted.
        assertEquals(select(tree, "x", true), stream(" doc(\"" + uri + "\")//b/@x"));
        // child steps from the document node, alternatives and prefixed names
        assertEquals("<b xmlns:p=\"urn:p\" x=\"3\" y=\"0\"/>\n<p:a xmlns:p=\"urn:p\" id=\"4\">\n  <b/>\n</p:a>\n",
                stream("doc('" + uri + "')/r/c/b | /r/p:a"));
        assertEquals("@id=1\n@id=2\n", stream("doc('" + uri + "')/r/a/@id | /r/a/a/@id"));
        // The root element is r, so /a matches nothing and the result is empty.
        assertEquals("", stream("doc('" + uri + "')/a"));
        // attributes inside a selected element come after it
        as = stream("doc('" + uri + "')/r/a | //b/@x");
        // All of /r/a is written first; then come the x attributes inside it, followed by x=3 from
        // c.
        assertTrue(as, as.indexOf("</a>\n@x=1\n@x=2\n@x=3\n") > 0);
        as = stream("doc('" + uri + "')/r/c/b | /r/c/b/@y");
        assertEquals("<b xmlns:p=\"urn:p\" x=\"3\" y=\"0\"/>\n@y=0\n", as);
        // more copies than the conduit holds: the parse waits for the reader
        as = stream("doc('" + file("big.xml", "<r>" + "<i/>".repeat(300) + "</r>") + "')/r/i");
        assertEquals("<i/>\n".repeat(300), as);
    }

    @Test
    public void streamErrors() throws Exception {
        String uri = file("d.xml", DOC);
        // Each request is paired with a fragment its error message must contain. A missing doc()
        // or quotes give the form message, a missing slash gives "must start with", the prefix q
        // is undeclared, and a predicate is rejected as a name test. The empty fragment for
        // malformed XML only requires that an XPathException is thrown, and the absent file must
        // be named in the message.
        String[] bad = {"d.xml", "doc('" + uri + "')", "doc(" + uri + ")/r", "doc('" + uri + "')r",
                "doc('" + uri + "')/r/q:a", "doc('" + uri + "')/r[1]", "doc('" + file("bad.xml", "<r><a></r>") + "')//a",
                "doc('" + new File(tmp.getRoot(), "none.xml").toURI() + "')//a"};
        String[] says = {"form doc('uri')/path", "form doc('uri')/path", "form doc('uri')/path", "must start with",
                "Undeclared namespace prefix", "Invalid name test", "", "none.xml"};
        for (int i = 0; i < bad.length; i++) {
            try {
                stream(bad[i]);
                fail(bad[i]);
            } catch (XPathException e) {
                assertTrue(bad[i] + ": " + e.getMessage(), e.getMessage().indexOf(says[i]) >= 0);
            }
        }
    }

    @Test
    public void watchThatTakesNoEventsIsStillMatched() throws Exception {
        WatchManager manager = new WatchManager();
        manager.setPipelineConfiguration(config.makePipelineConfiguration());
        // A Sink downstream discards the events, so only the watch's calls matter.
        manager.setUnderlyingReceiver(new Sink());
        final Selection a = new Selection("a", manager, "", config.getNamePool());
        final int[] ended = new int[1];
        // activate returns no receiver, and deactivate counts how often the watch is ended.
        manager.addWatch(new Watch() {
            public Selection getSelection() { return a; }
            public void setPipelineConfiguration(PipelineConfiguration pipe) {}
            public void setNamespaceResolver(NamespaceResolver resolver) {}
            public void setOriginDepth(int depth) {}
            public int getOriginDepth() { return 0; }
            public Receiver activate(int locationId, int matchKind) { return null; }
            public void deactivate(int locationId) { ended[0]++; }
            public void close() {}
        });
        NamePool pool = config.getNamePool();
        manager.open();
        // The events open r, open and close one a, then close r, so exactly one deactivation is
        // expected for the single a.
        manager.startElement(pool.allocate("", "", "r"), 630, 0, 0);
        manager.startElement(pool.allocate("", "", "a"), 630, 0, 0);
        manager.endElement();
        manager.endElement();
        manager.close();
        assertEquals(1, ended[0]);
    }
}
