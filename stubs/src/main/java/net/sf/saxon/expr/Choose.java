/* Part of the engine stand-in: a conditional "if (c1) then a1 else if (c2) then a2 ... else ()", as a list of tests. */
package net.sf.saxon.expr;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.SingletonIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;

/**
 * A conditional: the action of the first condition that is true is evaluated; if none is, the
 * result is empty. A final "else" is a condition that is the literal true.
 */
public class Choose extends Expression {

    private Expression[] conditions;
    private Expression[] actions;

    public Choose(Expression[] conditions, Expression[] actions) {
        this.conditions = conditions;
        this.actions = actions;
        for (int i = 0; i < conditions.length; i++) {
            adoptChildExpression(conditions[i]);
            adoptChildExpression(actions[i]);
        }
    }

    public Expression[] getConditions() {
        return conditions;
    }

    public Expression[] getActions() {
        return actions;
    }

    public Expression typeCheck(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = visitor.typeCheck(conditions[i], contextItemType);
            actions[i] = visitor.typeCheck(actions[i], contextItemType);
        }
        return this;
    }

    /** Optimize the operands, then offer the conditional to the optimizer as a switch */
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType) throws XPathException {
        for (int i = 0; i < conditions.length; i++) {
            conditions[i] = visitor.optimize(conditions[i], contextItemType);
            actions[i] = visitor.optimize(actions[i], contextItemType);
        }
        return visitor.getConfiguration().getOptimizer().trySwitch(this, visitor.getStaticContext());
    }

    public ItemType getItemType(TypeHierarchy th) {
        ItemType t = actions[0].getItemType(th);
        for (int i = 1; i < actions.length; i++) {
            t = Type.getCommonSuperType(t, actions[i].getItemType(th), th);
        }
        return t;
    }

    /**
     * This stub always includes EMPTY in the union, even when the last condition is the literal
     * true. So an if/else whose two actions are each exactly one item gives zero-or-one here,
     * where Saxon adds EMPTY only when there is no final true branch.
     */
    protected int computeCardinality() {
        int c = StaticProperty.EMPTY;
        for (int i = 0; i < actions.length; i++) {
            c = Cardinality.union(c, actions[i].getCardinality());
        }
        return c;
    }

    public Iterator iterateSubExpressions() {
        List list = new ArrayList(Arrays.asList(conditions));
        list.addAll(Arrays.asList(actions));
        return list.iterator();
    }

    public boolean replaceSubExpression(Expression original, Expression replacement) {
        boolean found = false;
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i] == original) {
                conditions[i] = replacement;
                found = true;
            }
            if (actions[i] == original) {
                actions[i] = replacement;
                found = true;
            }
        }
        return found;
    }

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        for (int i = 0; i < conditions.length; i++) {
            if (conditions[i].effectiveBooleanValue(context)) {
                return actions[i].iterate(context);
            }
        }
        return SingletonIterator.makeIterator(null);
    }

    public Expression copy() {
        Expression[] c2 = new Expression[conditions.length];
        Expression[] a2 = new Expression[actions.length];
        for (int i = 0; i < c2.length; i++) {
            c2[i] = conditions[i].copy();
            a2[i] = actions[i].copy();
        }
        return new Choose(c2, a2);
    }
}
