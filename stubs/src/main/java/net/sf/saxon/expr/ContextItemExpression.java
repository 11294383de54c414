/* Part of the engine stand-in: the expression ".", the context item. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;

/**
 * Evaluates to the context item; an error if there is none.
 */
public class ContextItemExpression extends Expression {

    public ContextItemExpression() {
    }

    /**
     * This stub always reports item(); Saxon's version reports the context item type that was
     * recorded during type checking.
     */
    public ItemType getItemType(TypeHierarchy th) {
        return AnyItemType.getInstance();
    }

    protected int computeCardinality() {
        return StaticProperty.EXACTLY_ONE;
    }

    public int computeDependencies() {
        return StaticProperty.DEPENDS_ON_CONTEXT_ITEM;
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = context.getContextItem();
        if (item == null) {
            XPathException err = new XPathException("The context item is undefined", "XPDY0002");
            err.setLocator(this);
            throw err;
        }
        return item;
    }

    public Expression copy() {
        return new ContextItemExpression();
    }
}
