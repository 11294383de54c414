/*
 * Tracks one identity constraint while a document streams past. When the selector matches an
 * element, activate pushes a FieldCollector that receives that element's subtree and fills one
 * value per field. deactivate pops the collector and either reports a missing key field or passes
 * the complete row to checkRow. checkRow groups rows in table by their comparable values: for key
 * and unique, a second equal row is a duplicate, and for a keyref it keeps per-row counts of
 * matching key rows. setPipelineConfiguration must be called before activate or any report.
 */
package com.welromex.validate;

import com.welromex.schema.IdentityConstraint;
import com.welromex.schema.KeyRef;
import com.welromex.schema.Selection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.xml.transform.ErrorListener;
import javax.xml.transform.SourceLocator;
import javax.xml.transform.TransformerException;

import net.sf.saxon.event.PipelineConfiguration;
import net.sf.saxon.event.Receiver;
import net.sf.saxon.event.Sink;
import net.sf.saxon.expr.ExpressionLocation;
import net.sf.saxon.om.FastStringBuffer;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.NamespaceResolver;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.Err;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.SchemaType;
import net.sf.saxon.type.SimpleType;
import net.sf.saxon.type.ValidationException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.Value;
import net.sf.saxon.value.Whitespace;

/**
 * A Watch for the selector of an identity constraint. For each element that the selector
 * chooses, it collects the values of the fields into a row, and checks the rows in a table:
 * key and unique rows must be distinct (and complete for a key); keyref rows are matched
 * against the key rows notified to them.
 */

public abstract class SelectorWatch implements Watch {

    /**
     * Marked invalid by reportValidationError whenever an error is reported.
     */
    protected ConstraintChecker checker;
    protected IdentityConstraint identityConstraint;

    /**
     * The rows found so far: the key is the list of comparable field values, the value a List
     * of ValueEntry
     */
    protected Map table = new HashMap();

    /**
     * Supplies the location provider, the configuration and the error listener used by collectors
     * and error reporting.
     */
    private PipelineConfiguration pipe;
    /**
     * Used to resolve namespace prefixes when field text is converted to a typed value.
     */
    private NamespaceResolver resolver;
    private int originDepth;
    /**
     * One FieldCollector per selected element still open. Nested matches push on top, so each
     * deactivate must pair with the latest activate.
     */
    private Stack collectors = new Stack();

    public SelectorWatch(ConstraintChecker checker, IdentityConstraint constraint) {
        this.checker = checker;
        this.identityConstraint = constraint;
    }

    public Selection getSelection() {
        return identityConstraint.getSelector();
    }

    public void setPipelineConfiguration(PipelineConfiguration pipe) {
        this.pipe = pipe;
    }

    public void setNamespaceResolver(NamespaceResolver resolver) {
        this.resolver = resolver;
    }

    public void setOriginDepth(int originDepth) {
        this.originDepth = originDepth;
    }

    public int getOriginDepth() {
        return originDepth;
    }

    /**
     * Called when the selector matches an element: the returned Receiver collects the fields
     */

    public Receiver activate(int locationId, int matchKind) throws ValidationException {
        // Each match gets a fresh collector, so its row starts with every field absent (null).
        FieldCollector c = new FieldCollector(locationId);
        c.setPipelineConfiguration(pipe);
        collectors.push(c);
        return c;
    }

    /**
     * Called at the end of the selected element: the row is complete and is checked
     */

    public void deactivate(int locationId) throws XPathException {
        // Pops the innermost collector, which belongs to the selected element that is now ending.
        FieldCollector c = (FieldCollector)collectors.pop();
        Value[] row = c.values;
        for (int i = 0; i < row.length; i++) {
            if (row[i] == null) {
                // Only an xs:key requires every field. For a key, the first absent field (for
                // example field 2 of 3) is reported as "Field 2 ... is missing", and the row never
                // reaches the table.
                if (identityConstraint instanceof KeyRef || !isKey()) {
                    return;     // rows with an absent field are ignored for unique and keyref
                }
                ValidationException ve = new ValidationException("Field " + (i + 1) + " of key " +
                        Err.wrap(identityConstraint.getName()) + " is missing for a selected element");
                ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.1");
                reportValidationError(ve, locator(c.locationId));
                return;
            }
        }
        // Rows found by this constraint's own selector are never targets.
        checkRow(row, false, c.locationId);
    }

    public void close() throws XPathException {
    }

    /**
     * Determine whether the constraint is an xs:key (rather than xs:unique)
     */

    private boolean isKey() {
        return identityConstraint.isKey();
    }

    /**
     * Check a row and add it to the table.
     * @param row the field values
     * @param isTarget true for a key row notified to a keyref, false for a row of this
     * constraint's own selector
     * @param locationId where the row was found
     */

    protected void checkRow(Value[] row, boolean isTarget, int locationId) throws ValidationException {
        // An atomic value is keyed by its schema comparable, so values equal in the schema's
        // sense, such as decimals written 1.0 and 1.00, share a list. Other values use their
        // string value. Lists compare element by element, so the whole row is the key.
        List key = new ArrayList(row.length);
        for (int i = 0; i < row.length; i++) {
            key.add(row[i] instanceof AtomicValue ?
                    (Object)((AtomicValue)row[i]).getSchemaComparable() : str(row[i]));
        }
        SourceLocator loc = locator(locationId);
        List list = (List)table.get(key);
        // A new key gets an empty list here, so the checks below see only rows stored earlier with
        // the same values.
        if (list == null) {
            list = new ArrayList(2);
            table.put(key, list);
        }
        if (identityConstraint instanceof KeyRef) {
            if (isTarget) {
                // A key row notified to this keyref adds one to the count held in bits 16 and up
                // of every keyref row already stored with the same values. Bit 0 marks those
                // keyref rows; key rows are stored with flags 0.
                for (int i = 0; i < list.size(); i++) {
                    ValueEntry e = (ValueEntry)list.get(i);
                    if ((e.flags & 1) != 0) {
                        e.flags += (1 << 16);
                    }
                }
                list.add(new ValueEntry(row, 0, loc.getSystemId(), loc.getLineNumber()));
            } else {
                // A keyref row starts with bit 0 set and a count of the key rows with these values
                // already notified: two earlier key rows give 1 | (2 << 16). With the increments
                // above, that count ends up including matching key rows notified before or after
                // it.
                int count = 0;
                for (int i = 0; i < list.size(); i++) {
                    if ((((ValueEntry)list.get(i)).flags & 1) == 0) {
                        count++;
                    }
                }
                list.add(new ValueEntry(row, 1 | (count << 16), loc.getSystemId(), loc.getLineNumber()));
            }
        } else {
            // Any earlier row with equal values makes this one a duplicate. It is reported and not
            // stored, so a third equal row is reported again against the first.
            if (!list.isEmpty()) {
                ValidationException ve = new ValidationException("Duplicate value for " +
                        (isKey() ? "key " : "unique constraint ") +
                        Err.wrap(identityConstraint.getName()) + ": " + displayRow(row));
                ve.setConstraintReference(1, "cvc-identity-constraint", "4.2.2");
                reportValidationError(ve, loc);
                return;
            }
            list.add(new ValueEntry(row, 0, loc.getSystemId(), loc.getLineNumber()));
        }
    }

    /**
     * Display a row of values for an error message
     */

    public String displayRow(Value[] row) {
        // A one-field row shows as a single wrapped value. Longer rows show as a parenthesised,
        // comma-separated list of wrapped values.
        if (row.length == 1) {
            return Err.wrap(str(row[0]), Err.VALUE);
        }
        FastStringBuffer sb = new FastStringBuffer(60);
        sb.append("(");
        for (int i = 0; i < row.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(Err.wrap(str(row[i]), Err.VALUE));
        }
        sb.append(")");
        return sb.toString();
    }

    /**
     * Report an identity-constraint error to the pipeline's ErrorListener and mark the
     * document invalid
     */

    public void reportValidationError(ValidationException ve, SourceLocator loc) throws ValidationException {
        // The document is marked invalid before the listener is called, so it stays invalid even
        // if the listener throws.
        checker.setInvalid(true);
        // A locator already on the exception is kept; the row's location is used only when there
        // is none.
        if (ve.getLocator() == null) {
            ve.setLocator(loc);
        }
        ErrorListener listener = pipe.getErrorListener();
        // Falls back to the configuration's listener when the pipeline has none.
        if (listener == null) {
            listener = pipe.getConfiguration().getErrorListener();
        }
        try {
            listener.error(ve);
        } catch (TransformerException e) {
            // If the listener throws, the error is rethrown as a ValidationException marked as
            // already reported, which ends the current event.
            ValidationException err = (e instanceof ValidationException ? (ValidationException)e : new ValidationException(e));
            err.setHasBeenReported();
            throw err;
        }
        ve.setHasBeenReported();
    }

    /**
     * An XPathException while getting the string value yields an empty string instead of
     * propagating.
     */
    private static String str(Value v) {
        try {
            return v.getStringValue();
        } catch (XPathException e) {
            return "";
        }
    }

    /**
     * Turns a pipeline location id into a locator through the pipeline's location provider.
     */
    private SourceLocator locator(int locationId) {
        return ExpressionLocation.getSourceLocator(locationId, pipe.getLocationProvider());
    }

    /**
     * Receives the events of one selected element and collects the values of the fields
     */

    private class FieldCollector extends Sink {

        /**
         * One slot per field, in the order of getFields; a slot stays null until that field's
         * value is found.
         */
        Value[] values;
        int locationId;
        /**
         * Name codes of the open elements inside the selected element, outermost first, with top
         * as the count. The field selections match against this path.
         */
        int[] stack = new int[20];
        int top = 0;
        List fields = identityConstraint.getFields();
        // for each open element, the field whose value is its content (-1 if none)
        int[] elementField = new int[20];
        /**
         * Text buffer of each open element whose content is a field value; null for every other
         * open element.
         */
        FastStringBuffer[] buffers = new FastStringBuffer[20];
        /**
         * Type annotation of each open element, used to type its text at the end tag.
         */
        int[] types = new int[20];
        int attributeMatches = 0;   // bit i set: field i may match an attribute of the current element

        FieldCollector(int locationId) {
            this.locationId = locationId;
            values = new Value[fields.size()];
        }

        public void startElement(int nameCode, int typeCode, int locationId, int properties) throws XPathException {
            // The four parallel arrays double together, so the same index always describes the
            // same open element.
            if (top >= stack.length) {
                int[] s = new int[top * 2];
                System.arraycopy(stack, 0, s, 0, top);
                stack = s;
                s = new int[top * 2];
                System.arraycopy(elementField, 0, s, 0, top);
                elementField = s;
                s = new int[top * 2];
                System.arraycopy(types, 0, s, 0, top);
                types = s;
                FastStringBuffer[] b = new FastStringBuffer[top * 2];
                System.arraycopy(buffers, 0, b, 0, top);
                buffers = b;
            }
            stack[top] = nameCode;
            elementField[top] = -1;
            types[top] = typeCode;
            buffers[top] = null;
            top++;
            // Cleared before matching, so only this element's attributes can match a field.
            attributeMatches = 0;
            for (int i = 0; i < fields.size(); i++) {
                // A zero result means no match. A result with bit 0 set means the field selects
                // this element's content. Any other nonzero result means the field may select one
                // of this element's attributes.
                int m = ((Selection)fields.get(i)).matchesElement(stack, top, 0);
                if (m == 0) {
                    continue;
                }
                if ((m & 1) != 0) {
                    // A field that already has a value, or an element already bound to another
                    // field, is a duplicate. The error is reported and this field is not bound
                    // here.
                    if (values[i] != null || elementField[top - 1] != -1) {
                        duplicateField(i, locationId);
                    } else {
                        elementField[top - 1] = i;
                        // From here until the end tag, this element's text is gathered for the
                        // field.
                        buffers[top - 1] = new FastStringBuffer(40);
                    }
                } else {
                    attributeMatches |= (1 << i);
                }
            }
        }

        public void attribute(int nameCode, int typeCode, CharSequence value, int locationId, int properties)
                throws XPathException {
            // The loop stops early once no attribute field remains possible for this element.
            for (int i = 0; i < fields.size() && attributeMatches != 0; i++) {
                if ((attributeMatches & (1 << i)) != 0 && ((Selection)fields.get(i)).matchesAttribute(nameCode)) {
                    if (values[i] != null) {
                        duplicateField(i, locationId);
                    } else {
                        // The attribute's own value and type annotation give the field value.
                        values[i] = typedValue(value, typeCode);
                    }
                }
            }
        }

        public void startContent() {
            // Attributes arrive only between startElement and startContent, so clearing the mask
            // here ends attribute matching for this element.
            attributeMatches = 0;
        }

        public void characters(CharSequence chars, int locationId, int properties) {
            // Text is appended to every open buffer, so a field element's value includes its
            // descendants' text: <a>1<b>2</b></a> gives "12".
            for (int i = 0; i < top; i++) {
                if (buffers[i] != null) {
                    buffers[i].append(chars);
                }
            }
        }

        public void endElement() throws XPathException {
            top--;
            int f = elementField[top];
            // A value set earlier for this field is kept, so only the first element bound to it
            // counts.
            if (f != -1 && values[f] == null) {
                values[f] = typedValue(buffers[top], types[top]);
            }
            buffers[top] = null;
        }

        private void duplicateField(int i, int locationId) throws ValidationException {
            ValidationException ve = new ValidationException("Field " + (i + 1) + " of identity constraint " +
                    Err.wrap(identityConstraint.getName()) + " selects more than one value");
            ve.setConstraintReference(1, "cvc-identity-constraint", "3");
            // The error is reported and collection goes on, unless the listener makes it fatal.
            reportValidationError(ve, locator(locationId));
        }

        /**
         * Get the typed value of a field from its string value and type annotation
         */

        private Value typedValue(CharSequence value, int typeCode) {
            // The fingerprint is masked out of the annotation and looked up in the configuration.
            SchemaType type = (pipe.getConfiguration()).getSchemaType(typeCode & NamePool.FP_MASK);
            if (type instanceof SimpleType) {
                try {
                    SequenceIterator iter = ((SimpleType)type).getTypedValue(value, resolver,
                            pipe.getConfiguration().getNameChecker());
                    Item item = iter.next();
                    // Only a single atomic item is used. An empty or multi-item typed value, such
                    // as one of a list type, falls back to the string below.
                    if (item instanceof AtomicValue && iter.next() == null) {
                        return (AtomicValue)item;
                    }
                } catch (XPathException e) {
                    // fall back to the string value
                }
            }
            // The fallback is the whitespace-collapsed text as a string: "  a   b " becomes "a b".
            return StringValue.makeStringValue(Whitespace.collapseWhitespace(value));
        }
    }
}
