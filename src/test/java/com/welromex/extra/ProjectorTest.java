/*
 * Checks document projection. A PathMap is built by hand from arcs of axes and node tests, and the
 * configuration turns it into a projector receiver. DOC is parsed through that projector into a
 * TinyBuilder, and the kept tree is serialized without an XML declaration so it can be compared
 * with the expected text. The test also checks that a configuration made without the licence
 * refuses to project.
 */
package com.welromex.extra;

import com.welromex.TestLicense;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Properties;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Sender;
import net.sf.saxon.expr.PathMap;
import net.sf.saxon.om.Axis;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.query.QueryResult;
import net.sf.saxon.tinytree.TinyBuilder;
import net.sf.saxon.type.Type;

import org.junit.Test;

import static org.junit.Assert.*;

/**
 * Document projection through the configuration's projector, with path maps built by hand.
 */
public class ProjectorTest {

    private SchemaAwareConfiguration config = TestLicense.licensed();

    private static final String DOC = "<r><a x='1' y='2'><b>keep</b><c>drop</c></a>"
            + "<d><e z='3'>t<f/></e></d><!--c--><?p d?><g w='4'>g</g></r>";

    /** A name test for elements or attributes in no namespace */
    private NodeTest name(final int kind, String local) {
        // The empty URI limits matches to names in no namespace. The name code is masked to its
        // low 20 bits so it compares with getFingerprint() below.
        final int fp = config.getNamePool().allocate("", "", local) & 0xfffff;
        return new NodeTest() {
            public boolean matches(NodeInfo node) {
                return matches(node.getNodeKind(), node.getFingerprint(), node.getTypeAnnotation());
            }
            // The type annotation is ignored, so nodes match on kind and name alone.
            public boolean matches(int nodeKind, int fingerprint, int annotation) {
                return nodeKind == kind && fingerprint == fp;
            }
        };
    }

    /** Build DOC through the projector and serialize what was kept */
    private String project(PathMap.PathMapRoot map) throws Exception {
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        ProxyReceiver projector = config.makeDocumentProjector(map);
        TinyBuilder builder = new TinyBuilder();
        // The projector needs its pipeline configuration and its downstream builder before Sender
        // pushes events through it.
        projector.setPipelineConfiguration(pipe);
        projector.setUnderlyingReceiver(builder);
        new Sender(pipe).send(new StreamSource(new StringReader(DOC)), projector, true);
        StringWriter sw = new StringWriter();
        Properties props = new Properties();
        props.setProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        QueryResult.serialize(builder.getCurrentRoot(), new StreamResult(sw), props);
        return sw.toString();
    }

    @Test
    public void projectionKeepsWhatTheMapReaches() throws Exception {
        // /r/a[@x]/b (atomized): the rest of r is dropped
        PathMap.PathMapRoot map = new PathMap.PathMapRoot(null);
        // The map reaches only /r/a, its x attribute and its b child, so y, c, d, the comment, the
        // PI and g all disappear. Because b is atomized, its text "keep" is kept.
        PathMap.PathMapNode a = map.createArc(Axis.CHILD, name(Type.ELEMENT, "r")).createArc(Axis.CHILD, name(Type.ELEMENT, "a"));
        a.createArc(Axis.ATTRIBUTE, name(Type.ATTRIBUTE, "x"));
        a.createArc(Axis.CHILD, name(Type.ELEMENT, "b")).setAtomized();
        assertEquals("<r><a x=\"1\"><b>keep</b></a></r>", project(map));
        assertTrue(config.makeDocumentProjector(map) instanceof Projector);
        try {
            // A fresh SchemaAwareConfiguration carries no licence, so makeDocumentProjector must
            // throw UnsupportedOperationException.
            new SchemaAwareConfiguration().makeDocumentProjector(map);
            fail("projection without a licence");
        } catch (UnsupportedOperationException e) {
            // the engine's own configuration does not project
        }
        // //e returned whole: the elements on the way are kept bare, as e may lie below any of them
        map = new PathMap.PathMapRoot(null);
        // Because e is returnable, its attribute z, its text "t" and its child f are kept. The
        // text "keep" and the attributes x and y are dropped from the elements on the way.
        map.createArc(Axis.DESCENDANT, name(Type.ELEMENT, "e")).setReturnable(true);
        assertEquals("<r><a><b/><c/></a><d><e z=\"3\">t<f/></e></d><g/></r>", project(map));
        // //element()/@w and /r/node()/text(): every element is passed on the way, but only w and r's grandchild texts
        map = new PathMap.PathMapRoot(null);
        map.createArc(Axis.DESCENDANT_OR_SELF, NodeKindTest.ELEMENT).createArc(Axis.ATTRIBUTE, name(Type.ATTRIBUTE, "w"));
        // AnyNodeTest under r also matches the comment and the PI, so they are kept. Only texts
        // directly under r's children survive, so g keeps "g", while the deeper texts "keep",
        // "drop" and "t" are dropped.
        PathMap.PathMapNode kids = map.createArc(Axis.CHILD, name(Type.ELEMENT, "r")).createArc(Axis.CHILD, AnyNodeTest.getInstance());
        kids.createArc(Axis.CHILD, NodeKindTest.TEXT);
        assertEquals("<r><a><b/><c/></a><d><e><f/></e></d><!--c--><?p d?><g w=\"4\">g</g></r>", project(map));
    }
}
