/* Part of the engine stand-in: makes the string content of a node from a sequence (joined by a separator). */
package net.sf.saxon.instruct;

import java.util.Iterator;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.PairIterator;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.StringValue;

/**
 * Atomizes the value of select and joins the string values with the separator.
 */
public class SimpleContentConstructor extends Expression {

    private Expression select;
    private Expression separator;

    public SimpleContentConstructor(Expression select, Expression separator) {
        this.select = select;
        this.separator = separator;
        adoptChildExpression(select);
        adoptChildExpression(separator);
    }

    public ItemType getItemType(TypeHierarchy th) {
        return BuiltInAtomicType.STRING;
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public Iterator iterateSubExpressions() {
        return new PairIterator(select, separator);
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        if (select == original) {
            select = replacement;
            found = true;
        }
        if (separator == original) {
            separator = replacement;
            found = true;
        }
        return found;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        String sep = separator.evaluateAsString(context).toString();
        SequenceIterator iter = new Atomizer(select, context.getConfiguration()).iterate(context);
        StringBuffer sb = new StringBuffer();
        boolean first = true;
        Item item;
        // Every atomized item is separated here, whereas Saxon applies the XSLT simple-content
        // rules, dropping zero-length text nodes and joining adjacent text nodes with no
        // separator.
        while ((item = iter.next()) != null) {
            if (!first) {
                sb.append(sep);
            }
            sb.append(item.getStringValueCS());
            first = false;
        }
        return StringValue.makeStringValue(sb);
    }

    public Expression copy() {
        return new SimpleContentConstructor(select.copy(), separator.copy());
    }
}
