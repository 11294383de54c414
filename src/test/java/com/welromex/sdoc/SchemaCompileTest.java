/*
 * Compiles a multi-file schema into a licensed configuration and inspects the result. Simple types
 * are probed with accepted and rejected values; complex types are checked for base, derivation,
 * attribute uses and content model; declarations are checked for substitution groups and
 * identity-constraint links. A second test compiles small broken schemas, and each must raise a
 * SchemaException after reporting a first error whose message and source line are checked. A third
 * shows that an xs:all with a repeated element and a wildcard compiles and validates under the XSD
 * 1.1 setting but is refused by default.
 */
package com.welromex.sdoc;

import com.welromex.TestLicense;
import com.welromex.schema.AttributeDecl;
import com.welromex.schema.AttributeUse;
import com.welromex.schema.ElementDecl;
import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.KeyRef;
import com.welromex.schema.UserComplexType;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.File;
import java.io.FileWriter;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.TransformerException;
import javax.xml.transform.stream.StreamSource;

import net.sf.saxon.AugmentedSource;
import net.sf.saxon.type.SchemaException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import static org.junit.Assert.*;

public class SchemaCompileTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * The start tag is left open so callers can add namespaces or a targetNamespace before closing
     * it with ">".
     */
    private static final String XS = "<xs:schema xmlns:xs='http://www.w3.org/2001/XMLSchema'";

    /**
     * MAIN pulls in three other files: inc.xsd by include, other.xsd by import for urn:o, and
     * red.xsd by redefine of code. It refers to incType and o:other, which it never declares, and
     * to lateT before declaring it. Compilation therefore succeeds only once references are
     * resolved across files and later in the document.
     */
    private static final String MAIN = XS + " xmlns='urn:m' xmlns:m='urn:m' xmlns:o='urn:o'" +
            " targetNamespace='urn:m' elementFormDefault='qualified'>\n" +
            "<xs:include schemaLocation='inc.xsd'/><xs:import namespace='urn:o' schemaLocation='other.xsd'/>\n" +
            "<xs:redefine schemaLocation='red.xsd'><xs:simpleType name='code'><xs:restriction base='code'>" +
            "<xs:maxLength value='5'/></xs:restriction></xs:simpleType></xs:redefine>\n" +
            "<xs:simpleType name='enum'><xs:restriction base='xs:string'><xs:enumeration value='a'/>" +
            "<xs:enumeration value='b'/><xs:whiteSpace value='collapse'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='pat'><xs:restriction base='xs:string'><xs:pattern value='[A-Z]+'/>" +
            "<xs:pattern value='[0-9]+'/><xs:length value='3'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='len'><xs:restriction base='xs:string'><xs:minLength value='1'/>" +
            "<xs:maxLength value='9'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='num'><xs:restriction base='xs:decimal'><xs:minInclusive value='0'/>" +
            "<xs:maxExclusive value='100'/><xs:totalDigits value='5'/><xs:fractionDigits value='2'/>" +
            "</xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='num2'><xs:restriction base='num'><xs:minExclusive value='1'/>" +
            "<xs:maxInclusive value='50'/></xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='num3'><xs:restriction base='num2'><xs:minExclusive value='1'/></xs:restriction>" +
            "</xs:simpleType>\n" +
            "<xs:simpleType name='nums'><xs:list itemType='num'/></xs:simpleType>\n" +
            "<xs:simpleType name='toks'><xs:restriction base='xs:NMTOKENS'><xs:maxLength value='3'/>" +
            "</xs:restriction></xs:simpleType>\n" +
            "<xs:simpleType name='either'><xs:union memberTypes='num xs:date'><xs:simpleType>" +
            "<xs:restriction base='xs:string'><xs:enumeration value='none'/></xs:restriction></xs:simpleType>" +
            "</xs:union></xs:simpleType>\n" +
            "<xs:attributeGroup name='common'><xs:attribute name='id' type='xs:ID'/>" +
            "<xs:attribute name='lang' type='xs:language' default='en'/></xs:attributeGroup>\n" +
            "<xs:attribute name='global' type='enum'/>\n" +
            "<xs:group name='pair'><xs:sequence><xs:element name='x' type='xs:int'/>" +
            "<xs:element name='y' type='xs:int' minOccurs='0'/></xs:sequence></xs:group>\n" +
            "<xs:complexType name='base'><xs:sequence><xs:element name='name' type='len'/>" +
            "<xs:choice minOccurs='0' maxOccurs='unbounded'><xs:element ref='item'/><xs:group ref='pair'/>" +
            "<xs:any namespace='##other' processContents='lax'/></xs:choice></xs:sequence>" +
            "<xs:attributeGroup ref='common'/><xs:anyAttribute namespace='##other'/></xs:complexType>\n" +
            "<xs:complexType name='ext'><xs:complexContent><xs:extension base='base'><xs:sequence>" +
            "<xs:element name='extra' type='either' maxOccurs='3'/></xs:sequence>" +
            "<xs:attribute name='kind' type='pat' use='required'/></xs:extension></xs:complexContent></xs:complexType>\n" +
            "<xs:complexType name='res'><xs:complexContent><xs:restriction base='base'><xs:sequence>" +
            "<xs:element name='name' type='len'/></xs:sequence><xs:attribute name='lang' type='xs:language' fixed='en'/>" +
            "</xs:restriction></xs:complexContent></xs:complexType>\n" +
            "<xs:complexType name='price'><xs:simpleContent><xs:extension base='num'>" +
            "<xs:attribute name='cur' type='xs:string'/></xs:extension></xs:simpleContent></xs:complexType>\n" +
            "<xs:complexType name='smallPrice'><xs:simpleContent><xs:restriction base='price'>" +
            "<xs:maxInclusive value='10'/></xs:restriction></xs:simpleContent></xs:complexType>\n" +
            "<xs:complexType name='mixedT' mixed='true'><xs:all><xs:element name='b' minOccurs='0'/>" +
            "<xs:element name='i'/></xs:all></xs:complexType>\n" +
            "<xs:complexType name='empty'><xs:attribute name='n' type='xs:int'/></xs:complexType>\n" +
            "<xs:element name='item' type='xs:string'/><xs:element name='special' substitutionGroup='item'/>\n" +
            "<xs:element name='root'><xs:complexType><xs:sequence>" +
            "<xs:element name='e' type='ext' maxOccurs='unbounded'/><xs:element name='c' type='incType'/>" +
            "<xs:element ref='o:other'/><xs:element name='ref' minOccurs='0' maxOccurs='unbounded'>" +
            "<xs:complexType><xs:attribute name='to'/></xs:complexType></xs:element></xs:sequence></xs:complexType>\n" +
            "<xs:key name='k'><xs:selector xpath='m:e'/><xs:field xpath='@kind'/></xs:key>" +
            "<xs:keyref name='kr' refer='k'><xs:selector xpath='m:ref'/><xs:field xpath='@to'/></xs:keyref>" +
            "<xs:unique name='u'><xs:selector xpath='.//m:e'/><xs:field xpath='m:name'/></xs:unique></xs:element>\n" +
            "<xs:attribute name='late' type='lateT'/><xs:complexType name='lateUse'><xs:attribute name='a' type='lateT'/>" +
            "</xs:complexType><xs:simpleType name='lateT'><xs:restriction base='xs:token'><xs:enumeration value='open'/>" +
            "</xs:restriction></xs:simpleType>\n</xs:schema>";

    /**
     * Assigned in each test before the helpers below use it; fp and type read it.
     */
    private SchemaAwareConfiguration config;

    /**
     * Allocates or finds the name in the pool with an empty prefix and keeps the low 20 bits, the
     * fingerprint form that getSchemaType and the declaration lookups take.
     */
    private int fp(String uri, String local) {
        return config.getNamePool().allocate("", uri, local) & 0xfffff;
    }

    private SchemaType type(String local) {
        // The lookup is always in urn:m, and the assertion fails with the local name as its
        // message when there is no such type.
        SchemaType t = config.getSchemaType(fp("urn:m", local));
        assertNotNull(local, t);
        return t;
    }

    /** Check that a simple type accepts the first value and rejects the others */
    private void accepts(SimpleType t, String good, String[] bad) {
        // validateContent returns null for a valid value and a non-null failure otherwise, so good
        // must give null and every bad value non-null.
        assertNull(good, t.validateContent(good, null, config.getNameChecker()));
        for (int i = 0; i < bad.length; i++) {
            assertNotNull(bad[i], t.validateContent(bad[i], null, config.getNameChecker()));
        }
    }

    private void write(String name, String text) throws Exception {
        // FileWriter uses the platform default charset; all schema texts here are ASCII.
        FileWriter w = new FileWriter(new File(tmp.getRoot(), name));
        w.write(text);
        w.close();
    }

    @Test
    public void schemaIsCompiledIntoTheConfiguration() throws Exception {
        write("main.xsd", MAIN);
        // inc.xsd has no targetNamespace and includes main.xsd back, so incType is taken into
        // urn:m and the include cycle must not loop; type("incType") below finds it in urn:m.
        write("inc.xsd", XS + "><xs:include schemaLocation='main.xsd'/><xs:complexType name='incType'><xs:sequence><xs:element name='v' type='xs:boolean'/>" +
                "</xs:sequence></xs:complexType></xs:schema>");
        write("other.xsd", XS + " targetNamespace='urn:o'><xs:element name='other' type='xs:date'/></xs:schema>");
        // red.xsd declares code with no facets, and MAIN's redefine adds maxLength 5 to it.
        write("red.xsd", XS + "><xs:simpleType name='code'><xs:restriction base='xs:string'/></xs:simpleType></xs:schema>");
        config = TestLicense.licensed();
        // Only main.xsd is passed; the other files are reached through its include, import and
        // redefine, which resolve against the temporary folder.
        config.addSchemaSource(new StreamSource(new File(tmp.getRoot(), "main.xsd")), null);

        // whiteSpace collapse turns " a " into "a", which the enumeration lists, while "c" is not
        // listed.
        accepts((SimpleType)type("enum"), " a ", new String[]{"c"});
        // Two patterns in one restriction step are alternatives: "123" matches [0-9]+ and has
        // length 3, "AB1" matches neither pattern, and "ABCD" matches [A-Z]+ but has length 4.
        accepts((SimpleType)type("pat"), "123", new String[]{"AB1", "ABCD"});
        accepts((SimpleType)type("len"), "abc", new String[]{"", "abcdefghij"});
        // 99.25 lies in [0,100) with two fraction digits and five digits in all. 100 hits
        // maxExclusive, -1 hits minInclusive, and 1.125 has three fraction digits.
        accepts((SimpleType)type("num"), "99.25", new String[]{"100", "-1", "1.125"});
        // num2 narrows num to (1,50]: 50 is the inclusive top, 1 fails minExclusive and 51 is
        // above 50. num3 then repeats minExclusive 1, which is no wider than its base and so
        // compiles.
        accepts((SimpleType)type("num2"), "50", new String[]{"1", "51"});
        accepts((SimpleType)type("num3"), "50", new String[]{"1"});
        // Each list item must be a num, so 200 fails the range; toks limits NMTOKENS to three
        // items, so four are rejected.
        accepts((SimpleType)type("nums"), "1 2.5", new String[]{"1 200"});
        accepts((SimpleType)type("toks"), "a b c", new String[]{"a b c d"});
        // The union tries num, xs:date and the literal none. "x" matches none of them, and "200"
        // is a decimal outside num's range that is neither a date nor none.
        accepts((SimpleType)type("either"), "none", new String[]{"x", "200"});
        accepts((SimpleType)type("either"), "2020-01-01", new String[0]);
        // Only the redefine's maxLength 5 constrains code, so five characters pass and six fail.
        accepts((SimpleType)type("code"), "abcde", new String[]{"abcdef"});
        // smallPrice restricts price's num content with maxInclusive 10, so its simple content
        // type takes 9.5 but rejects 11, even though num alone allows 11.
        accepts(((UserComplexType)type("smallPrice")).getSimpleContentType(), "9.5", new String[]{"11"});
        assertNotNull(type("incType"));

        UserComplexType ext = (UserComplexType)type("ext");
        assertSame(type("base"), ext.getBaseType());
        assertEquals(UserComplexType.DERIVATION_EXTENSION, ext.getDerivationMethod());
        // Three attribute uses: id and lang from the common group inherited from base, plus kind
        // added by ext; the anyAttribute wildcard is not counted as a use.
        assertEquals(3, ext.getCombinedAttributeGroup().getAttributeUses().size());
        // ext and res have element content, so each must have a finite state machine built; mixedT
        // has an all compositor, and empty has only an attribute.
        assertNotNull(ext.getFiniteStateMachine());
        assertNotNull(((UserComplexType)type("res")).getFiniteStateMachine());
        assertNotNull(((UserComplexType)type("mixedT")).getAllCompositor());
        assertTrue(((UserComplexType)type("mixedT")).isMixedContent());
        assertTrue(((UserComplexType)type("empty")).isEmptyContent());

        assertNotNull(config.getAttributeDeclaration(fp("urn:m", "global")));
        // attributes whose type is declared later in the document
        accepts(((AttributeDecl)config.getAttributeDeclaration(fp("urn:m", "late"))).getSimpleType(), "open", new String[]{"shut"});
        // The same forward reference, reached through the first attribute use of lateUse.
        AttributeUse use = (AttributeUse)((UserComplexType)type("lateUse")).getCombinedAttributeGroup().getAttributeUses().get(0);
        accepts(use.getAttributeDecl().getSimpleType(), "open", new String[]{"shut"});
        assertNotNull(config.getElementDeclaration(fp("urn:o", "other")));
        ElementDecl item = (ElementDecl)config.getElementDeclaration(fp("urn:m", "item"));
        ElementDecl special = (ElementDecl)config.getElementDeclaration(fp("urn:m", "special"));
        // special names item as its substitution group head, so item's member set must contain the
        // special declaration.
        assertTrue(item.getSubstitutionGroupMembers().contains(special));
        ElementDecl root = (ElementDecl)config.getElementDeclaration(fp("urn:m", "root"));
        // The constraints come back in schema order, key k, keyref kr and unique u, so the
        // keyref's target must be exactly the key at index 0, and u has its single field.
        List ics = root.getIdentityConstraints();
        assertEquals(3, ics.size());
        assertSame(ics.get(0), ((KeyRef)ics.get(1)).getTargetKey());
        assertEquals(1, ((IdentityConstraint)ics.get(2)).getFields().size());
    }

    @Test
    public void schemaErrorsAreReportedWithTheirLine() {
        // each case: the schema body (line 2 onwards), the line of the error, part of the message
        String[][] cases = {
                {"<xs:element name='a' type='nosuch'/>", "2", "nosuch"},
                {"<xs:element name='a'/>\n<xs:element name='a'/>", "3", "Duplicate element"},
                {"<xs:simpleType name='s'><xs:restriction base='xs:string'>\n<xs:totalDigits value='3'/>" +
                        "</xs:restriction></xs:simpleType>", "2", "totalDigits"},
                {"<xs:complexType name='t'><xs:choice>\n<xs:sequence><xs:element name='a'/><xs:element name='b'/>" +
                        "</xs:sequence><xs:sequence><xs:element name='a'/><xs:element name='c'/></xs:sequence>" +
                        "</xs:choice></xs:complexType>", "2", "Unique Particle"},
                {"<xs:complexType name='t'><xs:choice><xs:any/>\n" +
                        "<xs:element name='a'/></xs:choice></xs:complexType>", "2", "Ambiguous"},
                {"<xs:complexType name='t'>\n<xs:sequence><xs:element name='a' type='xs:string'/>" +
                        "<xs:element name='a' type='xs:int'/></xs:sequence></xs:complexType>", "3", "same name"},
                {"<xs:complexType name='b' final='extension'/>\n<xs:complexType name='d'><xs:complexContent>" +
                        "<xs:extension base='b'/></xs:complexContent></xs:complexType>", "3", "extension"},
                {"<xs:simpleType name='b' final='restriction'><xs:restriction base='xs:int'/></xs:simpleType>\n" +
                        "<xs:simpleType name='d'><xs:restriction base='b'/></xs:simpleType>", "3", "restriction"},
                {"<xs:element name='a' color='red'/>", "2", "@color"},
                {"<xs:simpleType name='a'><xs:restriction base='xs:int'><xs:maxInclusive value='10'/></xs:restriction>" +
                        "</xs:simpleType>\n<xs:simpleType name='s'><xs:restriction base='a'><xs:maxInclusive value='20'/>" +
                        "</xs:restriction></xs:simpleType>", "3", "not a valid restriction of the maxInclusive"},
                {"<xs:simpleType name='a'><xs:restriction base='xs:int'><xs:minExclusive value='5'/></xs:restriction>" +
                        "</xs:simpleType>\n<xs:simpleType name='s'><xs:restriction base='a'><xs:minInclusive value='5'/>" +
                        "</xs:restriction></xs:simpleType>", "3", "not a valid restriction of the minExclusive"},
                {"<xs:simpleType name='s'>\n<xs:restriction base='xs:token'><xs:whiteSpace value='preserve'/>" +
                        "</xs:restriction></xs:simpleType>", "2", "must not relax the whiteSpace"},
                {"<xs:simpleType name='a'><xs:restriction base='b'/></xs:simpleType>\n" +
                        "<xs:simpleType name='b'><xs:restriction base='a'/></xs:simpleType>", "3", "'b' is circular"},
                {"<xs:complexType name='b'><xs:all><xs:element name='a'/></xs:all></xs:complexType>\n" +
                        "<xs:complexType name='d'><xs:complexContent><xs:restriction base='b'><xs:sequence maxOccurs='unbounded'>" +
                        "<xs:element name='a'/></xs:sequence></xs:restriction></xs:complexContent></xs:complexType>", "3",
                        "greater maxOccurs (unbounded) than the base type (1)"},
        };
        // Some cases turn on comparisons between a derived type and its base. minInclusive 5 under
        // minExclusive 5 would admit 5, which the base excludes. whiteSpace preserve is weaker
        // than xs:token's collapse. A sequence with maxOccurs unbounded exceeds the base all
        // group's single occurrence.
        for (int i = 0; i < cases.length; i++) {
            // A fresh configuration per case, so a declaration left by one case cannot cause or
            // hide an error in the next.
            config = TestLicense.licensed();
            // The listener collects errors rather than throwing; addSchemaSource is expected to
            // report them and then throw SchemaException.
            final List errors = new ArrayList();
            ErrorListener listener = new ErrorListener() {
                public void warning(TransformerException e) {}
                public void error(TransformerException e) { errors.add(e); }
                public void fatalError(TransformerException e) { errors.add(e); }
            };
            // The schema start tag stands alone on the first line and the body begins on the
            // second, so "2" means the first body line. Some errors are placed at an enclosing
            // element, e.g. the restriction rather than its totalDigits facet, or the simpleType
            // rather than its whiteSpace facet.
            String xsd = XS + ">\n" + cases[i][0] + "\n</xs:schema>";
            try {
                config.addSchemaSource(new StreamSource(new StringReader(xsd), "file:/bad" + i + ".xsd"), listener);
                fail("no error for " + cases[i][0]);
            } catch (SchemaException e) {
                assertFalse(cases[i][0], errors.isEmpty());
                TransformerException first = (TransformerException)errors.get(0);
                // Only the first reported error is checked, both for the message fragment and for
                // the line its locator gives; the system id differs per case.
                assertTrue(first.getMessage(), first.getMessage().indexOf(cases[i][2]) >= 0);
                assertEquals(first.getMessage(), Integer.parseInt(cases[i][1]), first.getLocator().getLineNumber());
            }
        }
    }

    @Test
    public void allGroupTakesTheXsd11Limits() throws Exception {
        // Under XSD 1.1 an all group may hold an element with maxOccurs unbounded and a wildcard.
        // Type d then restricts b, whose all group has an optional wildcard, with a sequence that
        // holds only a.
        String xsd = XS + "><xs:element name='r'><xs:complexType><xs:all><xs:element name='a' maxOccurs='unbounded'/>" +
                "<xs:any namespace='urn:x' processContents='skip'/></xs:all></xs:complexType></xs:element>" +
                // a restriction of an xs:all that has a wildcard
                "<xs:complexType name='b'><xs:all><xs:element name='a'/><xs:any namespace='urn:x' minOccurs='0'/></xs:all></xs:complexType>" +
                "<xs:complexType name='d'><xs:complexContent><xs:restriction base='b'><xs:sequence><xs:element name='a'/>" +
                "</xs:sequence></xs:restriction></xs:complexContent></xs:complexType></xs:schema>";
        config = TestLicense.licensed();
        // Set before addSchemaSource, because the version governs how this schema is compiled.
        config.setConfigurationProperty("http://saxon.sf.net/feature/xsd-version", "1.1");
        config.addSchemaSource(new StreamSource(new StringReader(xsd), "file:/all.xsd"), null);
        // The instance uses both relaxations at validation time: a occurs twice and the urn:x
        // wildcard matches z between them; if buildDocument throws, the test fails.
        AugmentedSource doc = AugmentedSource.makeAugmentedSource(
                new StreamSource(new StringReader("<r><a/><z xmlns='urn:x'/><a/></r>")));
        doc.setSchemaValidationMode(1);
        config.buildDocument(doc);
        try {
            // A fresh configuration without the version setting compiles as XSD 1.0, where the
            // same schema must be refused with a SchemaException.
            TestLicense.licensed().addSchemaSource(new StreamSource(new StringReader(xsd), "file:/all.xsd"), null);
            fail("xs:all took XSD 1.1 content in XSD 1.0");
        } catch (SchemaException e) {
            // as XSD 1.0 requires
        }
    }
}
