/* Part of the engine stand-in: checks at run time that a sequence has the required cardinality. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.List;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;

/**
 * Passes on the value of its operand, failing if the number of items is not allowed.
 */
public final class CardinalityChecker extends SingleOperandExpression {

    private int requiredCardinality;
    private RoleLocator role;

    private CardinalityChecker(Expression sequence, int cardinality, RoleLocator role) {
        super(sequence);
        this.requiredCardinality = cardinality;
        this.role = role;
    }

    public static Expression makeCardinalityChecker(Expression sequence, int cardinality, RoleLocator role) {
        return new CardinalityChecker(sequence, cardinality, role);
    }

    public int getRequiredCardinality() {
        return requiredCardinality;
    }

    public RoleLocator getRoleLocator() {
        return role;
    }

    protected int computeCardinality() {
        return requiredCardinality;
    }

    /**
     * This stub reads the whole operand into a list and checks the count before returning
     * anything, so a cardinality error is raised by this call; Saxon checks lazily, as the items
     * are read.
     */
    public SequenceIterator iterate(XPathContext context) throws XPathException {
        List items = new ArrayList();
        SequenceIterator iter = operand.iterate(context);
        Item item;
        while ((item = iter.next()) != null) {
            items.add(item);
        }
        check(items.size());
        return new SequenceExtent(items).iterate();
    }

    public Item evaluateItem(XPathContext context) throws XPathException {
        SequenceIterator iter = operand.iterate(context);
        Item first = iter.next();
        check(first == null ? 0 : (iter.next() == null ? 1 : 2));
        return first;
    }

    private void check(int count) throws XPathException {
        boolean ok = (count == 0 && (requiredCardinality & StaticProperty.ALLOWS_ZERO) != 0) ||
                (count == 1 && (requiredCardinality & StaticProperty.ALLOWS_ONE) != 0) ||
                (count > 1 && (requiredCardinality & StaticProperty.ALLOWS_MANY) != 0);
        if (!ok) {
            String msg = count == 0 ? "An empty sequence is not allowed as the " :
                    "A sequence of more than one item is not allowed as the ";
            XPathException err = new XPathException(msg + role.getMessage(), role.getErrorCode());
            err.setLocator(this);
            throw err;
        }
    }

    public Expression copy() {
        return new CardinalityChecker(operand.copy(), requiredCardinality, role);
    }
}
