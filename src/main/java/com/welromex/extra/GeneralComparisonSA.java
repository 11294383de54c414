/*
 * Implements the XPath general comparison with two changes when the singleton operator is
 * equality. At optimize time, a comparison against an indexed let-variable that may hold many
 * items becomes an IndexedLookupExpression. At run time, the boolean result comes from a hash join
 * rather than from comparing every pair of items. Other operators use the inherited
 * GeneralComparison behaviour. The hash join reads both operands alternately, one item per pass,
 * so it can stop at the first match without reading either sequence to the end.
 */
package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.expr.Binding;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ExpressionVisitor;
import net.sf.saxon.expr.GeneralComparison;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Token;
import net.sf.saxon.expr.VariableReference;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.ValidationFailure;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

public class GeneralComparisonSA extends GeneralComparison {

    public GeneralComparisonSA(Expression p1, int op, Expression p2) {
        super(p1, op, p2);
    }

    /*@NotNull*/
    public Expression optimize(ExpressionVisitor visitor, ItemType contextItemType)
        throws XPathException {
        // Only equality can be turned into a hash lookup. The left operand is tried first, so when
        // both sides are indexed variables the left one becomes the index.
        if (singletonOperator == Token.FEQ) {
            if (isIndexedVariable(operand0)) {
                return makeIndexTest((VariableReference)operand0, operand1, visitor, contextItemType);
            } else if (isIndexedVariable(operand1)) {
                return makeIndexTest((VariableReference)operand1, operand0, visitor, contextItemType);
            }
        }

        return super.optimize(visitor, contextItemType);
    }

    /**
     * True only for a reference bound by a let expression that is flagged as indexed and whose
     * static cardinality allows more than one item.
     */
    private boolean isIndexedVariable(Expression exp) {
        Binding b;
        return exp instanceof VariableReference &&
            ((b = ((VariableReference)exp).getBinding()) instanceof LetExpression) &&
            ((LetExpression)b).isIndexedVariable() &&
            Cardinality.allowsMany(exp.getCardinality());
    }

    /*@NotNull*/
    private Expression makeIndexTest(
        VariableReference indexedVar,
        Expression other,
        ExpressionVisitor visitor,
        ItemType contextItemType) {
        // This comparison's atomic comparer is passed on, so the lookup uses the same equality
        // rules. The new expression is type-checked before it replaces this one.
        IndexedLookupExpression ife = new IndexedLookupExpression(
            indexedVar,
            other,
            visitor.getConfiguration(),
            getAtomicComparer());
        return ife.typeCheck(visitor, contextItemType);
    }


    public boolean effectiveBooleanValue(XPathContext c) throws XPathException {
        // Both operands are iterated lazily; hashJoin closes them itself whenever it returns
        // before reaching the end.
        if (singletonOperator == Token.FEQ) {
            SequenceIterator iter1 = operand0.iterate(c);
            SequenceIterator iter2 = operand1.iterate(c);
            return hashJoin(iter1, iter2, c, comparer);
        } else {
            return super.effectiveBooleanValue(c);
        }
    }

    /**
     * Implementation of general comparison for EQ using hash joining. This avoids quadratic performance
     * when using the "=" operator on large sequences.
     *
     * @param iter1    the first operand, conventionally a potentially large sequence
     * @param iter2    the second operand
     * @param context  the evaluation context
     * @param comparer the comparer to be used for comparing the elements
     * @return true if there is a pair of elements, one taken from each operand, that compare equal
     * @throws XPathException if a dynamic error occurs in evaluating the atomization or the comparison
     */

    private boolean hashJoin(SequenceIterator iter1,
                             SequenceIterator iter2,
                             XPathContext context,
                             AtomicComparer comparer) throws XPathException {

        // Get the first value of each operand
        AtomicValue first1 = (AtomicValue)iter1.next();
        // An empty operand makes "=" false at once, and the other iterator is closed because it
        // will not be read.
        if (first1 == null) {
            iter2.close();
            return false;
        }
        AtomicValue first2 = (AtomicValue)iter2.next();
        if (first2 == null) {
            iter1.close();
            return false;
        }

        // The algorithm: get the atomic type of the first operand, either primitive type or numeric.
        // Create a hash table that is designed to contain values of this type. Meanwhile, hold
        // values of any other type in a list. Any value in the other operand whose primitive type matches
        // the hash table type gets looked up in the table immediately. Values whose primitive type
        // doesn't match the hash table get processed by pairwise comparison like "normal" atomic values.

        BuiltInAtomicType ft1 = first1.getPrimitiveType();
        // All numeric primitive types are mapped to NUMERIC, so an integer operand and a double
        // operand both count as the table type instead of becoming strays.
        if (ft1.isPrimitiveNumeric()) {
            ft1 = BuiltInAtomicType.NUMERIC;
        }

        BuiltInAtomicType ft2 = first2.getPrimitiveType();
        if (ft2.isPrimitiveNumeric()) {
            ft2 = BuiltInAtomicType.NUMERIC;
        }

        BuiltInAtomicType hashTableType;
        // Example: if operand 1 starts with an untypedAtomic and operand 2 with a string, the
        // table type is string and untyped items are later cast to string. If neither is untyped
        // and the types differ, the first operand's type wins.
        if (ft1 == ft2) {
            hashTableType = ft1;
        } else if (ft1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
            hashTableType = ft2;
        } else {
            hashTableType = ft1;
        }

        // For each item encountered in sequence 1, this is either put in the hash table, or processed
        // immediately in the pairwise comparison loop. Similarly for sequence 2.
        HashSet set1 = new HashSet(20);
        HashSet set2 = null;
        List strays1 = null;
        List strays2 = null;

        boolean exhausted1 = false;
        boolean exhausted2 = false;

        // Each pass takes one item from every sequence not yet exhausted; the loop returns false
        // only after both are used up without a match.
        while (true) {

            // ==== PROCESS THE FIRST SEQUENCE ====
            if (!exhausted1) {

                BuiltInAtomicType t1 = ft1;
                AtomicValue v1 = first1;

                // An untypedAtomic item is cast to the table type before hashing. A failed cast
                // raises FORG0001 immediately instead of letting the item fall back to pairwise
                // comparison.
                if (t1.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    t1 = hashTableType;
                    ConversionResult result = v1.convert(hashTableType, true, context);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + hashTableType.getDisplayName() +
                            " during comparison operation. " + ((ValidationFailure)result).getMessage();
                        XPathException err = new XPathException(msg, "FORG0001", context);
                        err.setLocator(this);
                        throw err;
                    }
                    v1 = (AtomicValue)result;
                }

                // t1 is either the item's own type or, after a successful cast, the table type.
                // Keys are added only while sequence 2 still has items, because afterwards nothing
                // would look them up.
                if (t1 == hashTableType) {
                    // if the first atomic value has the correct type, put it in the hash table
                    Object k1 = comparer.getComparisonKey(v1);
                    // See if there's a match with an item from sequence 2
                    if (set2 != null && set2.contains(k1)) {
                        iter1.close();
                        iter2.close();
                        return true;
                    }
                    if (!exhausted2) {
                        set1.add(k1);
                    }
                } else if (!hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !Type.isComparable(t1, hashTableType, false)) {
                    // A typed item whose type cannot be compared with the table type is an
                    // XPTY0004 error, unless the table type itself is untypedAtomic.
                    String msg = "Cannot compare " + t1 + " to " + hashTableType;
                    XPathException err = new XPathException(msg, "XPTY0004", context);
                    err.setLocator(this);
                    throw err;
                }

                // This tests ft1, the type before any cast. An item that was cast, or is not of
                // the table type, is therefore compared with every operand-2 stray read so far,
                // using the inherited compare with full general-comparison rules.
                if (ft1 != hashTableType && strays2 != null) {
                    // we've come across a value in sequence 1 that isn't of the hash table type,
                    // so do pairwise processing with items from sequence 2 processed so far.
                    for (int i=0; i<strays2.size(); i++) {
                        try {
                            if (compare(first1, Token.FEQ, (AtomicValue)strays2.get(i), comparer, context)) {
                                iter1.close();
                                iter2.close();
                                return true;
                            }
                        } catch (XPathException e) {
                            // A failed pairwise comparison is rethrown with a message naming the
                            // operand that held the untyped value, using FORG0001 for a failed
                            // conversion and XPTY0004 otherwise.
                            BuiltInAtomicType it1 = first1.getPrimitiveType();
                            BuiltInAtomicType it2 = ((AtomicValue)strays2.get(i)).getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException(
                                        "Cannot convert untypedAtomic value to type of second operand (" + it2 + ')');
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException(
                                        "Cannot convert untypedAtomic value to type of first operand (" + it1 + ')');
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }

                // Untyped items are kept as strays even when they were also hashed. This lets a
                // later operand-2 item of another type still be compared with them pairwise; they
                // are kept only while sequence 2 can supply such items.
                if ((ft1 != hashTableType) || ft1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    // keep this value for pairwise comparison against later sequence 2 items.
                    if (!exhausted2) {
                        if (strays1 == null) {
                            strays1 = new ArrayList(10);
                        }
                        strays1.add(first1);
                    }
                }

                // Reads ahead and normalizes the next item's type for the following pass; null
                // marks the end of sequence 1.
                first1 = (AtomicValue)iter1.next();
                if (first1 == null) {
                    exhausted1 = true;
                } else {
                    ft1 = first1.getPrimitiveType();
                    if (ft1.isPrimitiveNumeric()) {
                        ft1 = BuiltInAtomicType.NUMERIC;
                    }
                }

            }

            // ==== PROCESS THE SECOND SEQUENCE ====
            if (!exhausted2) {

                // Sequence 2 mirrors sequence 1, except that its keys are looked up in set1 and
                // stored in set2.
                BuiltInAtomicType t2 = ft2;
                AtomicValue v2 = first2;

                if (t2.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                        !hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    t2 = hashTableType;
                    ConversionResult result = v2.convert(hashTableType, true, context);
                    if (result instanceof ValidationFailure) {
                        String msg = "Failure converting untypedAtomic value to " + hashTableType.getDisplayName() +
                            " during comparison operation. " + ((ValidationFailure)result).getMessage();
                        XPathException de = new XPathException(msg, "FORG0001", context);
                        de.setLocator(this);
                        throw de;
                    }
                    v2 = (AtomicValue)result;
                }

                if (t2 == hashTableType) {
                    Object k2 = comparer.getComparisonKey(v2);
                    // set1 is created before the loop, so unlike set2 it needs no null check.
                    if (set1.contains(k2)) {
                        iter1.close();
                        iter2.close();
                        return true;
                    }
                    if (!exhausted1) {
                        if (set2 == null) {
                            set2 = new HashSet(20);
                        }
                        set2.add(k2);
                    }
                } else if (!hashTableType.equals(BuiltInAtomicType.UNTYPED_ATOMIC) &&
                            !Type.isComparable(t2, hashTableType, false)) {
                    // The message reports the item's own primitive type rather than the NUMERIC
                    // group it may have been mapped to.
                    t2 = first2.getPrimitiveType();
                    XPathException err = new XPathException("Cannot compare " + hashTableType + " to " + t2, "XPTY0004", context);
                    err.setLocator(this);
                    throw err;
                }

                // Same pairwise pass as for sequence 1, this time against operand-1 strays, with
                // first2 as the left argument of compare.
                if (ft2 != hashTableType && strays1 != null) {
                    for (int i=0; i<strays1.size(); i++) {
                        try {
                            if (compare(first2, Token.FEQ, (AtomicValue)strays1.get(i), comparer, context)) {
                                iter1.close();
                                iter2.close();
                                return true;
                            }
                        } catch (XPathException e) {
                            BuiltInAtomicType it2 = first2.getPrimitiveType();
                            BuiltInAtomicType it1 = ((AtomicValue)strays1.get(i)).getPrimitiveType();
                            XPathException err;
                            if (it1.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException(
                                        "Cannot convert untypedAtomic value to type of second operand (" + it2 + ')');
                                err.setErrorCode("FORG0001");
                            } else if (it2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                                err = new XPathException(
                                        "Cannot convert untypedAtomic value to type of first operand (" + it1 + ')');
                                err.setErrorCode("FORG0001");
                            } else {
                                err = new XPathException("Cannot compare " + it1 + " to " + it2);
                                err.setErrorCode("XPTY0004");
                            }
                            err.setXPathContext(context);
                            err.setLocator(this);
                            throw err;
                        }
                    }
                }

                // Operand-2 strays are kept only while sequence 1 can still supply items to
                // compare them with.
                if (ft2 != hashTableType || ft2.equals(BuiltInAtomicType.UNTYPED_ATOMIC)) {
                    if (!exhausted1) {
                        if (strays2 == null) {
                            strays2 = new ArrayList(10);
                        }
                        strays2.add(first2);
                    }
                }

                first2 = (AtomicValue)iter2.next();
                if (first2 == null) {
                    exhausted2 = true;
                } else {
                    ft2 = first2.getPrimitiveType();
                    if (ft2.isPrimitiveNumeric()) {
                        ft2 = BuiltInAtomicType.NUMERIC;
                    }
                }
            }

            // Both sequences were fully read and no pair matched.
            if (exhausted1 && exhausted2) {
                return false;
            }
        }
    }

    /**
     * The inverse swaps the operands and inverts the operator, and stays a GeneralComparisonSA so
     * the equality optimizations above still apply.
     */
    protected GeneralComparison getInverseComparison() {
        return new GeneralComparisonSA(
                operand1, Token.inverse(operator), operand0);
    }

    /**
     * The prefix marks this variant in the explain output.
     */
    protected String displayOperator() {
        return "SA " + super.displayOperator();
    }
}
