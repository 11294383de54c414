/*
 * Represents a key, unique or keyref identity constraint: a selector path and an ordered list of
 * field paths. Schema loading fills it in through the setters. After that, validate checks it once
 * and caches the outcome in validationStatus, so later calls return the first answer.
 * checkConstraint is the hook that KeyRef extends with its own rules. serialize writes an element
 * named after the kind, carrying the id, the name and any kind-specific attributes from
 * serializeDetails, followed by the selector and each field as child elements.
 */
package com.welromex.schema;

import com.welromex.validate.SchemaAwareConfiguration;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.transform.SourceLocator;

import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaComponent;
import net.sf.saxon.type.SchemaException;

/**
 * An identity constraint: xs:key, xs:unique or (in the subclass KeyRef) xs:keyref,
 * with its selector and fields.
 */

public class IdentityConstraint extends SchemaStructure
        implements SchemaComponent, UserSchemaComponent, SerializableSchemaComponent {

    public static final String KEY = "key";
    public static final String UNIQUE = "unique";
    public static final String KEYREF = "keyref";

    /**
     * Holds one of KEY, UNIQUE or KEYREF; it also becomes the serialized element name and appears
     * in error messages.
     */
    private String kind;
    private Selection selector;
    /**
     * Fields keep the order they were added in, and a keyref's field count is compared with its
     * target's.
     */
    private List fields = new ArrayList(4);
    /**
     * Takes the values 0 unchecked, 2 in progress, 3 valid and 4 invalid.
     */
    private int validationStatus = 0;

    /**
     * @param kind "key", "unique" or "keyref"
     */

    public IdentityConstraint(SchemaAwareConfiguration config, SourceLocator locator, String kind) {
        setConfiguration(config);
        setLocator(locator);
        this.kind = kind;
    }

    public String getConstraintKind() {
        return kind;
    }

    public boolean isKey() {
        return KEY.equals(kind);
    }

    public void setSelector(Selection selector) {
        this.selector = selector;
    }

    public Selection getSelector() {
        return selector;
    }

    public void addField(Selection field) {
        fields.add(field);
    }

    /**
     * Get the fields (a list of Selection)
     */

    public List getFields() {
        return fields;
    }

    public boolean fixup(SchemaCompiler compiler) throws SchemaException {
        return true;
    }

    public boolean validate(SchemaCompiler compiler) throws SchemaException {
        // A call made while the status is still 2 returns false, because only status 3 counts as
        // valid.
        if (validationStatus != 0) {
            return validationStatus == 3;
        }
        // The status is marked in progress before checking, so a nested call back into this method
        // cannot start a second check.
        validationStatus = 2;
        boolean ok = checkConstraint(compiler);
        validationStatus = (ok ? 3 : 4);
        return ok;
    }

    /**
     * Check the constraint (called once, by validate)
     */

    protected boolean checkConstraint(SchemaCompiler compiler) throws SchemaException {
        // A missing selector and an empty field list both produce the same single error.
        if (selector == null || fields.isEmpty()) {
            compiler.error("The " + kind + " constraint " + getDisplayName() +
                    " must have a selector and at least one field", this);
            return false;
        }
        return true;
    }

    public void elaborate(SchemaCompiler compiler) throws SchemaException {
    }

    public void serialize(SchemaModelSerializer serializer) throws XPathException {
        serializer.startElement(kind);
        serializer.emitAttribute("id", serializer.getId(this, true));
        serializeName(serializer);
        serializeDetails(serializer);
        serializePath("selector", selector, serializer);
        for (int i = 0; i < fields.size(); i++) {
            serializePath("field", (Selection)fields.get(i), serializer);
        }
        serializer.endElement();
    }

    private static void serializePath(String name, Selection path, SchemaModelSerializer serializer)
            throws XPathException {
        serializer.startElement(name);
        // Namespace bindings are declared before the xpath attribute is written, so the prefixes
        // used in the path text are in scope in the output.
        for (Iterator iter = path.getNamespaceBindings().entrySet().iterator(); iter.hasNext();) {
            Map.Entry e = (Map.Entry)iter.next();
            serializer.declareNamespace((String)e.getKey(), (String)e.getValue());
        }
        serializer.emitAttribute("xpath", path.getPathText());
        // xpathDefaultNamespace is written only when non-empty, so a path with no default
        // namespace gets no attribute.
        if (path.getDefaultNamespace().length() != 0) {
            serializer.emitAttribute("xpathDefaultNamespace", path.getDefaultNamespace());
        }
        serializer.endElement();
    }

    /**
     * Write the attributes particular to the kind of constraint
     */

    protected void serializeDetails(SchemaModelSerializer serializer) throws XPathException {
    }
}
