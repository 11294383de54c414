/* Part of the engine stand-in: a sequence of expressions evaluated in order, results concatenated. */
package net.sf.saxon.instruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.PendingUpdateList;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.SequenceExtent;

/**
 * The sequence constructor "(a, b, c)": the concatenation of the results of its children.
 */
public class Block extends Expression {

    private Expression[] children;

    public Block() {
        children = new Expression[0];
    }

    /** Make an expression for a list of expressions: () for none, the expression itself for one */
    public static Expression makeBlock(List list) {
        if (list.isEmpty()) {
            return new Literal(EmptySequence.getInstance());
        } else if (list.size() == 1) {
            return (Expression)list.get(0);
        }
        Block b = new Block();
        b.setChildren((Expression[])list.toArray(new Expression[list.size()]));
        return b;
    }

    public void setChildren(Expression[] children) {
        this.children = children;
        for (int i = 0; i < children.length; i++) {
            adoptChildExpression(children[i]);
        }
    }

    public Expression[] getChildren() {
        return children;
    }

    /** The common supertype of the children's item types */
    public ItemType getItemType(TypeHierarchy th) {
        ItemType t = children.length == 0 ? (ItemType)AnyItemType.getInstance() : children[0].getItemType(th);
        for (int i = 1; i < children.length; i++) {
            t = Type.getCommonSuperType(t, children[i].getItemType(th), th);
        }
        return t;
    }

    protected int computeCardinality() {
        if (children.length == 0) {
            return StaticProperty.EMPTY;
        }
        boolean allowsZero = true;
        for (int i = 0; i < children.length; i++) {
            allowsZero &= (children[i].getCardinality() & StaticProperty.ALLOWS_ZERO) != 0;
        }
        return StaticProperty.ALLOWS_ONE_OR_MORE | (allowsZero ? StaticProperty.ALLOWS_ZERO : 0);
    }

    public Iterator iterateSubExpressions() {
        return Arrays.asList(children).iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        for (int i = 0; i < children.length; i++) {
            if (children[i] == original) {
                children[i] = replacement;
                found = true;
            }
        }
        return found;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        // All children are evaluated in full and their items gathered into one list before the
        // first item is handed back, so an error in a later child surfaces at once; Saxon's own
        // Block iterates lazily, moving to the next child only when the previous one is exhausted.
        List items = new ArrayList();
        for (int i = 0; i < children.length; i++) {
            SequenceIterator iter = children[i].iterate(context);
            Item item;
            while ((item = iter.next()) != null) {
                items.add(item);
            }
        }
        return new SequenceExtent(items).iterate();
    }

    public void process(XPathContext context) throws XPathException {
        for (int i = 0; i < children.length; i++) {
            children[i].process(context);
        }
    }

    public void evaluatePendingUpdates(XPathContext context, PendingUpdateList pul) throws XPathException {
        for (int i = 0; i < children.length; i++) {
            children[i].evaluatePendingUpdates(context, pul);
        }
    }

    public Expression copy() {
        Expression[] c2 = new Expression[children.length];
        for (int i = 0; i < children.length; i++) {
            c2[i] = children[i].copy();
        }
        Block b = new Block();
        b.setChildren(c2);
        return b;
    }
}
