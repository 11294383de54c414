/* Part of the engine stand-in: checks at run time that each item has the required item type. */
package net.sf.saxon.expr;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.pattern.NodeTest;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;

/**
 * Passes on the items of its operand, failing on an item that is not of the required kind
 * (node or atomic value).
 */
public final class ItemChecker extends SingleOperandExpression {

    private ItemType requiredItemType;
    private RoleLocator role;

    public ItemChecker(Expression sequence, ItemType itemType, RoleLocator role) {
        super(sequence);
        this.requiredItemType = itemType;
        this.role = role;
    }

    public ItemType getRequiredType() {
        return requiredItemType;
    }

    public RoleLocator getRoleLocator() {
        return role;
    }

    public ItemType getItemType(TypeHierarchy th) {
        return requiredItemType;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        return new MappingIterator(operand.iterate(context), new MappingFunction() {
            public SequenceIterator map(Item item) throws XPathException {
                return SingletonIterator.makeIterator(check(item));
            }
        });
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        Item item = operand.evaluateItem(context);
        return item == null ? null : check(item);
    }

    private Item check(Item item) throws XPathException {
        // Only the kind of item is tested. A text node passes a required element() test, and a
        // string passes a required xs:integer. Saxon checks the item against the full item type.
        if ((requiredItemType instanceof NodeTest && !(item instanceof NodeInfo)) ||
                (requiredItemType instanceof AtomicType && !(item instanceof AtomicValue))) {
            XPathException err = new XPathException(
                    role.composeRequiredMessage(requiredItemType, null), role.getErrorCode());
            err.setLocator(this);
            throw err;
        }
        return item;
    }

    public Expression copy() {
        return new ItemChecker(operand.copy(), requiredItemType, role);
    }
}
