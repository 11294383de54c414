/*
 * Drives the schema-aware configuration's element validator, annotation stripper and attribute
 * validation with hand-built event streams, then checks the type codes they pass downstream and
 * the errors they raise. Each check builds a fresh chain from recorder(). The validator under test
 * writes into a Recorder, which logs each start tag and attribute with its type code and forwards
 * it to a Sink. The schema is compiled into the configuration on the first recorder() call, so
 * that call must come before any use of config. Errors reported through any pipeline collect in
 * one list that is never cleared within a test, so a check on it counts everything reported since
 * the test began.
 */
package com.welromex.validate;

import com.welromex.TestLicense;
import com.welromex.schema.ElementDecl;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.ProxyReceiver;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.SequenceReceiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.ValidationException;

import org.junit.Test;

import static org.junit.Assert.*;

public class ElementValidationTest {

    /**
     * Global attribute ga is xs:int and is validated on its own in the second test. Element item
     * needs a required req attribute and exactly one xs:int child x. Element al admits x through
     * an xs:all group.
     */
    private static final String SCHEMA = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'>" +
            "<xs:attribute name='ga' type='xs:int'/>" +
            "<xs:element name='item'><xs:complexType><xs:sequence><xs:element name='x' type='xs:int'/>" +
            "</xs:sequence><xs:attribute name='req' type='xs:string' use='required'/></xs:complexType></xs:element>" +
            "<xs:element name='al'><xs:complexType><xs:all><xs:element name='x'/></xs:all></xs:complexType></xs:element>" +
            "</xs:schema>";

    /** Writes down each element and attribute with its type annotation */
    private static class Recorder extends ProxyReceiver {
        List events = new ArrayList();

        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            events.add(getNamePool().getDisplayName(nameCode) + ":" + typeCode);
            // The event is logged before it is forwarded, so it stays in the list even if a later
            // stage throws.
            super.startElement(nameCode, typeCode, locationId, properties);
        }

        public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {
            events.add("@" + getNamePool().getDisplayName(nameCode) + ":" + typeCode);
            super.attribute(nameCode, typeCode, value, locationId, properties);
        }
    }

    private SchemaAwareConfiguration config;
    private List reported = new ArrayList();

    /**
     * Returns a new Recorder on every call, with its own pipeline. That pipeline's error listener
     * appends the messages of errors and fatal errors to reported and drops warnings.
     */
    private Recorder recorder() throws Exception {
        // JUnit makes a new instance for each test method, so each test compiles the schema once,
        // on its first call here.
        if (config == null) {
            config = TestLicense.licensed();
            config.addSchemaSource(new StreamSource(new StringReader(SCHEMA), "file:/s.xsd"), null);
        }
        PipelineConfiguration pipe = config.makePipelineConfiguration();
        pipe.setErrorListener(new ErrorListener() {
            public void warning(TransformerException e) {
            }
            public void error(TransformerException e) {
                reported.add(e.getMessage());
            }
            public void fatalError(TransformerException e) {
                reported.add(e.getMessage());
            }
        });
        Recorder r = new Recorder();
        r.setPipelineConfiguration(pipe);
        Sink sink = new Sink();
        sink.setPipelineConfiguration(pipe);
        // The Sink at the end of the chain discards all events, so the Recorder's list is the only
        // output kept.
        r.setUnderlyingReceiver(sink);
        return r;
    }

    /**
     * Sends <item req="r"><x>text</x></item>, marking the elements 630 and the attribute 631 on
     * input, so the codes the Recorder logs show what the validator put in their place. This needs
     * config, so recorder() must have run first.
     */
    private void sendItem(Receiver out, String x) throws Exception {
        NamePool pool = config.getNamePool();
        out.open();
        out.startElement(pool.allocate("", "", "item"), 630, 1, 0);
        out.attribute(pool.allocate("", "", "req"), 631, "r", 1, 0);
        out.startContent();
        out.startElement(pool.allocate("", "", "x"), 630, 1, 0);
        out.startContent();
        out.characters(x, 1, 0);
        out.endElement();
        out.endElement();
        out.close();
    }

    @Test
    public void elementValidatorAnnotatesAndRejects() throws Exception {
        Recorder rec = recorder();
        NamePool pool = config.getNamePool();
        int item = pool.allocate("", "", "item");
        // The final 1 is the strict validation mode, by the mode lists in the stubs, and no type
        // is given, so item is checked against its global declaration.
        sendItem(config.getElementValidator(rec, item, 1, null, 1), "12");
        // item & 0xfffff keeps the low 20 bits of the allocated name code, which is what
        // getElementDeclaration is given. The expected code for item is read from the
        // declaration's type rather than written out.
        SchemaType itemType = ((ElementDecl)config.getElementDeclaration(item & 0xfffff)).getType();
        // With the valid text "12", req is logged as 513 and x as 537, the same code that
        // getSchemaType(537) turns into the xs:int type further down.
        assertEquals("[item:" + itemType.getFingerprint() + ", @req:513, x:537]", rec.events.toString());

        rec = recorder();
        try {
            // "zz" is not an xs:int, so the validator must throw. reported must then hold exactly
            // this one message, which also proves the valid run above reported nothing.
            sendItem(config.getElementValidator(rec, item, 1, null, 1), "zz");
            fail("invalid element accepted");
        } catch (ValidationException e) {
            assertEquals("[The content of <x> is not valid: Value 'zz' is not a valid xs:int]", reported.toString());
        }

        // a child that the xs:all group does not allow is reported, and passed on once
        rec = recorder();
        int zz = pool.allocate("", "", "zz");
        SequenceReceiver all = config.getElementValidator(rec, pool.allocate("", "", "al"), 1, null, 1);
        try {
            all.open();
            all.startElement(pool.allocate("", "", "al"), 630, 1, 0);
            all.startContent();
            all.startElement(zz, 630, 1, 0);
            all.startContent();
            all.endElement();
            all.endElement();
            all.close();
            fail("child not in the xs:all group accepted");
        } catch (ValidationException e) {
            // Entry 0 is al, and entry 1 shows zz forwarded once with code 572. A size of 2 shows
            // nothing else was forwarded before the exception.
            assertEquals("zz:572", rec.events.get(1));
            assertEquals(2, rec.events.size());
        }

        // validation by type (8) against xs:int, whatever the element's name
        rec = recorder();
        SequenceReceiver v = config.getElementValidator(rec, pool.allocate("", "", "any"), 1,
                config.getSchemaType(537), 8);
        v.open();
        v.startElement(pool.allocate("", "", "any"), 630, 1, 0);
        v.startContent();
        v.characters("7", 1, 0);
        v.endElement();
        v.close();
        // No declaration exists for the name any, yet the element is annotated 537 because the
        // type was supplied directly with mode 8.
        assertEquals("[any:537]", rec.events.toString());

        // the annotation stripper makes everything untyped again
        rec = recorder();
        Receiver s = config.getAnnotationStripper(rec);
        s.open();
        s.startElement(item, 1050, 1, 0);
        s.attribute(pool.allocate("", "", "req"), 513, "r", 1, 0);
        s.startContent();
        s.endElement();
        s.close();
        // The incoming codes 1050 and 513 leave the stripper as 630 on the element and 631 on the
        // attribute.
        assertEquals("[item:630, @req:631]", rec.events.toString());
    }

    @Test
    public void attributesAreValidatedAgainstGlobalDeclarations() throws Exception {
        // Called only to create config and compile the schema; the Recorder it returns is not
        // used.
        recorder();
        NamePool pool = config.getNamePool();
        // The spaces around 5 are accepted because xs:int collapses whitespace, and the result is
        // ga's type code 537.
        assertEquals(537, config.validateAttribute(pool.allocate("", "", "ga"), " 5 ", 1));
        // Under validation 2 an undeclared attribute is no error and stays 631, while the same
        // name under 1 fails below with XTTE1512.
        assertEquals(631, config.validateAttribute(pool.allocate("", "", "other"), "x", 2));
        String[][] bad = {{"ga", "five", "Value 'five' is not a valid xs:int"},
                {"other", "x", "XTTE1512: No global attribute declaration found for attribute other"}};
        for (int i = 0; i < bad.length; i++) {
            try {
                config.validateAttribute(pool.allocate("", "", bad[i][0]), bad[i][1], 1);
                fail(bad[i][0] + " accepted");
            } catch (ValidationException e) {
                // The error code is put in front of the message so one endsWith check fits both
                // rows. The ga row expects no code, so only the end of its message is compared.
                assertTrue(e.getMessage(), (e.getErrorCodeLocalPart() + ": " + e.getMessage()).endsWith(bad[i][2]));
            }
        }
    }
}
