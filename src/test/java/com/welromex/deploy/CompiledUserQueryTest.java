/*
 * Drives the base class of generated queries through a hand-written subclass, which implements the
 * hooks that generated code would fill, so that mainCommand, setDynamicContext and run can be
 * called without generating anything. The run-time helpers that generated code calls (general
 * comparison, Tail, context node checks and error raising) are called directly on that subclass.
 * The calls go in this order: setConfiguration, then setDynamicContext, which passes each
 * parameter to setExternalVariable, then run.
 */
package com.welromex.deploy;

import static org.junit.Assert.*;

import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.StringWriter;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamResult;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.expr.XPathContextMajor;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;
import net.sf.saxon.query.DynamicQueryContext;
import net.sf.saxon.sort.CodepointCollator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.Int64Value;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

import org.junit.Test;

/**
 * A compiled query's command line and the run-time helpers that generated code calls.
 */
public class CompiledUserQueryTest {

    /** Writes the context item, then the external variable x */
    static class EchoQuery extends CompiledUserQuery {
        /**
         * Records each external variable name passed in, so the test can check which parameters
         * setDynamicContext forwarded.
         */
        List names = new ArrayList();
        /**
         * Starts empty, so with no x supplied only the context item is written.
         */
        ValueRepresentation x = EmptySequence.getInstance();

        public void setExternalVariable(String name, ValueRepresentation value) {
            names.add(name);
            if (name.equals("x")) {
                x = value;
            }
        }

        public void initializeGlobals(XPathContext context) {
        }

        public void importSchemata(Configuration config) {
        }

        /**
         * Writes the context item and then x to the receiver. With context "c" and x bound to 2,
         * the serialized output is "c 2".
         */
        public void process(XPathContext context) throws XPathException {
            context.getReceiver().append(context.getContextItem(), 0, NodeInfo.ALL_NAMESPACES);
            context.getReceiver().append(Value.asItem(x), 0, NodeInfo.ALL_NAMESPACES);
        }
    }

    @Test
    public void mainCommandRunsTheQuery() throws Exception {
        File dir = Files.createTempDirectory("cuq").toFile();
        File doc = new File(dir, "doc.xml");
        Files.write(doc.toPath(), "<doc>hi</doc>".getBytes());
        File out = new File(dir, "out.xml");
        // -s: gives the source document that becomes the context item, -o: the output file, "x=5"
        // sets the external variable, and the "!" form sets a serialization property. The result
        // is the document followed by 5.
        new EchoQuery().mainCommand(new String[]{"-s:" + doc.toURI(), "-o:" + out, "x=5", "!indent=no"});
        assertEquals("<doc>hi</doc>5", new String(Files.readAllBytes(out.toPath())).trim());
    }

    private static SequenceIterator seq(Item[] items) {
        return new SequenceExtent(items).iterate();
    }

    @Test
    public void runTimeHelpers() throws Exception {
        Configuration config = new SchemaAwareConfiguration();
        EchoQuery q = new EchoQuery();
        q.setConfiguration(config);
        // A major context built with no controller is enough for atomic comparison and for raising
        // errors.
        final XPathContext context = new XPathContextMajor(null, config);

        // general comparison: existential, untypedAtomic converted to the other operand's type
        SimpleAtomicComparer eq = new SimpleAtomicComparer() {
            public boolean compare(AtomicValue v1, AtomicValue v2) {
                return new GenericAtomicComparer(CodepointCollator.getInstance(), context).comparesEqual(v1, v2);
            }
        };
        Item one = new Int64Value(1), two = new Int64Value(2);
        // Untyped "2" is cast to integer and equals 2, so this is true. Untyped "3" matches
        // nothing. Untyped "a" against a string compares as a string. An empty right side gives
        // false. Untyped "x" cannot become an integer, so it throws.
        assertTrue(q.generalCompare(seq(new Item[]{one, two}), seq(new Item[]{new UntypedAtomicValue("2")}), eq, context));
        assertFalse(q.generalCompare(seq(new Item[]{one}), seq(new Item[]{new UntypedAtomicValue("3")}), eq, context));
        assertTrue(q.generalCompare(seq(new Item[]{new UntypedAtomicValue("a")}), seq(new Item[]{new StringValue("a")}), eq, context));
        assertFalse(q.generalCompare(seq(new Item[]{one}), seq(new Item[0]), eq, context));
        try {
            q.generalCompare(seq(new Item[]{one}), seq(new Item[]{new UntypedAtomicValue("x")}), eq, context);
            fail();
        } catch (XPathException e) {
            assertNotNull(e.getErrorCodeLocalPart());
        }

        // the tail of a sequence; a tail of a tail starts from the same base
        Value tail = Tail.make(Tail.make(new SequenceExtent(new Item[]{one, two, new Int64Value(3),
                new Int64Value(4)}), 1), 2);
        assertEquals(1, tail.getLength());
        assertEquals("4", tail.getStringValue());
        assertEquals("4", tail.reduce().getStringValue());

        // context node checks and errors
        String[] codes = new String[4];
        // A null context item and an atomic value, each given where a node is needed.
        Item[] items = {null, new StringValue("a")};
        for (int i = 0; i < 4; i++) {
            try {
                if (i < 2) {
                    q.getContextNode(items[i]);
                } else if (i == 2) {
                    q.typeError("bad type", "XPTY0004", context);
                } else {
                    q.dynamicError("bad value", "FORG0001", context);
                }
            } catch (XPathException e) {
                codes[i] = e.getErrorCodeLocalPart();
            }
        }
        // A null context item gives XPDY0002 and an atomic one gives XPTY0020. typeError and
        // dynamicError raise the codes they are given.
        assertArrayEquals(new String[]{"XPDY0002", "XPTY0020", "XPTY0004", "FORG0001"}, codes);

        // external variables come from the dynamic context; a bad output property is a warning
        DynamicQueryContext dqc = new DynamicQueryContext(config);
        // The Clark-form name "{u}y" reaches setExternalVariable unchanged. Both parameters are
        // forwarded, so names has two entries.
        dqc.setParameter("{u}y", one);
        dqc.setParameter("x", two);
        dqc.setContextItem(new StringValue("c"));
        final List warnings = new ArrayList();
        dqc.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
                warnings.add(e.getMessage());
            }
            public void error(TransformerException e) {
            }
            public void fatalError(TransformerException e) {
            }
        });
        q.setDynamicContext(dqc);
        assertEquals(2, q.names.size());
        assertTrue(q.names.contains("{u}y"));
        Properties props = new Properties();
        // "maybe" is not a valid indent value. run removes it from the given Properties and
        // reports one warning through the dynamic context's listener instead of failing.
        props.setProperty("indent", "maybe");
        props.setProperty("omit-xml-declaration", "yes");
        StringWriter sw = new StringWriter();
        q.run(new StreamResult(sw), props);
        assertEquals("c 2", sw.toString().trim());
        assertNull(props.getProperty("indent"));
        assertEquals(1, warnings.size());
    }
}
