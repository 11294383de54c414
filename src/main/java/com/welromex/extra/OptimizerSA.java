/*
 * Extends the standard optimizer with faster forms for general comparisons, filters and
 * conditionals. makeGeneralComparison and makeIndexedValue supply the schema-aware classes.
 * tryIndexedFilter turns an equality filter on a variable into an IndexedFilterExpression, and
 * trySwitch turns a chain of equality tests into a SwitchExpression keyed by a HashMap. Each try
 * method returns its argument unchanged whenever a condition is not met.
 */
package com.welromex.extra;

import java.util.HashMap;

import com.welromex.validate.SchemaAwareConfiguration;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Choose;
import net.sf.saxon.expr.ComparisonExpression;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionTool;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.FilterExpression;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.Optimizer;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.instruct.UserFunctionParameter;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.BooleanValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * The schema-aware optimizer: general comparisons look values up in indexes or use hash joins
 * (GeneralComparisonSA), filters on variables by an equality become IndexedFilterExpressions,
 * chains of equality tests become SwitchExpressions, and indexed variables hold their value as an
 * IndexedValue.
 */
public class OptimizerSA extends Optimizer {

    public OptimizerSA(SchemaAwareConfiguration config) {
        super(config);
    }

    public GeneralComparison makeGeneralComparison(Expression p0, int op, Expression p1) {
        return new GeneralComparisonSA(p0, op, p1);
    }

    public Value makeIndexedValue(SequenceIterator iter) throws XPathException {
        return new IndexedValue(iter);
    }

    /**
     * "$v[use = search]", $v a let variable or function parameter and only the use operand
     * depending on the context item, becomes an IndexedFilterExpression; the let variable is
     * marked so that its value is held as an IndexedValue.
     */
    public Expression tryIndexedFilter(Expression filter, ExpressionVisitor visitor, boolean indexFirstOperand) {
        if (!(filter instanceof FilterExpression)) {
            return filter;
        }
        Expression start = ((FilterExpression)filter).getControllingExpression();
        Expression test = ((FilterExpression)filter).getFilter();
        // A filter qualifies only if it starts from a variable reference and its predicate is a
        // comparison whose singleton operator is FEQ.
        if (!(start instanceof VariableReference && test instanceof ComparisonExpression &&
                ((ComparisonExpression)test).getSingletonOperator() == Token.FEQ)) {
            return filter;
        }
        Binding b = ((VariableReference)start).getBinding();
        // A let binding is marked before the rewrite is returned, so that its value is held as an
        // IndexedValue. A function parameter is accepted without marking, and any other binding
        // leaves the filter as it is.
        if (b instanceof LetExpression) {
            ((LetExpression)b).setIndexedVariable();
        } else if (!(b instanceof UserFunctionParameter)) {
            return filter;
        }
        Expression ife = new IndexedFilterExpression((VariableReference)start, (ComparisonExpression)test,
                indexFirstOperand);
        ExpressionTool.copyLocationInfo(filter, ife);
        return ife;
    }

    /**
     * A conditional whose tests (two or more, before an optional final "else") all compare one
     * variable, of exactly one value of a known atomic type, by "=" with a single literal of a
     * comparable type becomes a SwitchExpression.
     */
    public Expression trySwitch(Expression choose, StaticContext env) {
        if (!(choose instanceof Choose)) {
            return choose;
        }
        Expression[] conditions = ((Choose)choose).getConditions();
        Expression[] actions = ((Choose)choose).getActions();
        int n = conditions.length;
        // With no final true condition, the default is the empty sequence.
        Expression defaultAction = new Literal(EmptySequence.getInstance());
        // A final condition that is the literal true acts as the else branch, and n is decremented
        // so it is not treated as a test. For example, three conditions ending in true leave n =
        // 2, which passes the check below.
        if (n > 0 && conditions[n - 1] instanceof Literal &&
                ((Literal)conditions[n - 1]).getValue() instanceof BooleanValue &&
                ((BooleanValue)((Literal)conditions[n - 1]).getValue()).getBooleanValue()) {
            defaultAction = actions[--n];
        }
        if (n < 2) {
            return choose;
        }
        VariableReference subject = null;
        StringCollator collator = null;
        HashMap map = new HashMap(n * 2);
        for (int i = 0; i < n; i++) {
            if (!(conditions[i] instanceof GeneralComparison)) {
                return choose;
            }
            GeneralComparison c = (GeneralComparison)conditions[i];
            Expression[] ops = c.getOperands();
            // lit is 1 when the second operand is an atomic literal that is not untyped, otherwise
            // 0 when the first one is, otherwise -1. The other operand must then be a variable
            // reference.
            int lit = (isSingleValue(ops[1]) ? 1 : (isSingleValue(ops[0]) ? 0 : -1));
            if (c.getSingletonOperator() != Token.FEQ || lit < 0 || !(ops[1 - lit] instanceof VariableReference) ||
                    !(c.getAtomicComparer() instanceof GenericAtomicComparer)) {
                return choose;
            }
            VariableReference s = (VariableReference)ops[1 - lit];
            StringCollator coll = ((GenericAtomicComparer)c.getAtomicComparer()).getCollator();
            // The first test fixes the subject and the collator. Every later test must refer to
            // the same binding and use the identical collator object.
            if (subject == null) {
                subject = s;
                collator = coll;
                // The subject must be exactly one value of a specific built-in atomic type,
                // neither anyAtomicType nor untypedAtomic, so that its key can be looked up
                // directly.
                if (!isSingleKnownAtomic(subject)) {
                    return choose;
                }
            } else if (s.getBinding() != subject.getBinding() || coll != collator) {
                return choose;
            }
            AtomicValue v = (AtomicValue)((Literal)ops[lit]).getValue();
            BuiltInAtomicType st = (BuiltInAtomicType)subject.getItemType(config.getTypeHierarchy());
            if (!Type.isComparable(st, v.getPrimitiveType(), false)) {
                return choose;
            }
            // Keys are built as XPath comparables using the shared collator. When two tests give
            // the same key, the earlier action is kept, matching the order in which the conditions
            // appear.
            Object key = v.getXPathComparable(false, collator, null);
            if (!map.containsKey(key)) {
                map.put(key, actions[i]);
            }
        }
        Expression sw = new SwitchExpression(subject, map, defaultAction, collator);
        ExpressionTool.copyLocationInfo(choose, sw);
        return sw;
    }

    private static boolean isSingleValue(Expression exp) {
        return exp instanceof Literal && ((Literal)exp).getValue() instanceof AtomicValue &&
                !(((Literal)exp).getValue() instanceof UntypedAtomicValue);
    }

    private boolean isSingleKnownAtomic(Expression exp) {
        ItemType t = exp.getItemType(config.getTypeHierarchy());
        return exp.getCardinality() == StaticProperty.EXACTLY_ONE && t instanceof BuiltInAtomicType &&
                t != BuiltInAtomicType.ANY_ATOMIC && t != BuiltInAtomicType.UNTYPED_ATOMIC;
    }

}
