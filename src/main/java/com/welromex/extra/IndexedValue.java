/*
 * Materializes a sequence once and answers equality lookups against it. On the first findItems
 * call with a given use expression, buildIndex maps each comparison key to the positions of the
 * items that produced it. findItems then looks up every key, gathers the matching positions in a
 * sorted set, and returns those items in sequence order without duplicates. Untyped indexed values
 * are matched three ways: by their own key, by a numeric key entered under a singleton list, and
 * through per-type tables of their cast values that are built when first needed.
 */
package com.welromex.extra;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ConversionResult;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.Type;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.NumericValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * A materialized sequence that builds, on first use, a hash index for each "use" expression.
 * A lookup returns, in sequence order, the items whose atomized use value equals one of the keys.
 */
public class IndexedValue extends Value {

    private SequenceExtent value;
    /**
     * Because this is an IdentityHashMap, two equal but distinct use expressions get separate
     * indexes.
     */
    private Map indexes = new IdentityHashMap(4);    // use Expression -> Index

    /**
     * The index of one use expression: comparison key -> List of Integer positions. An untyped
     * value that is a number is also entered under a singleton list of its numeric key.
     */
    private static class Index {
        HashMap map = new HashMap();
        HashSet types = new HashSet();      // primitive types of the typed values
        boolean untypedNotNumber = false;
        List untyped = new ArrayList();     // the untyped values and their positions, in pairs
        HashMap cast = new HashMap();       // primitive type -> index of the untyped values cast to it
    }

    public IndexedValue(SequenceIterator iter) throws XPathException {
        value = new SequenceExtent(iter);
    }

    public SequenceIterator iterate() throws XPathException {
        return value.iterate();
    }

    public Item itemAt(int n) throws XPathException {
        return value.itemAt(n);
    }

    public int getLength() throws XPathException {
        return value.getLength();
    }

    public ItemType getItemType(TypeHierarchy th) {
        return value.getItemType(th);
    }

    /**
     * Find the items whose use value matches any of the keys
     * @param use the expression evaluated with each item as context item; it must deliver atomic values
     * @param keys the atomic values looked up
     * @param convertUntypedToOther true if an untyped value is cast to the type of the value it is
     *        compared with, as a general comparison does
     * @param comparer gives the comparison keys of the values
     * @throws XPathException XPTY0004 for a key that cannot be compared with the indexed values;
     *         FORG0001 if an untyped value cannot be cast to the type it is compared with
     */
    public SequenceIterator findItems(Expression use, SequenceIterator keys, boolean convertUntypedToOther,
                                      AtomicComparer comparer, XPathContext context) throws XPathException {
        Index index = (Index)indexes.get(use);
        if (index == null) {
            index = buildIndex(use, comparer, context);
            indexes.put(use, index);
        }
        // A TreeSet of Integers keeps the positions sorted and unique, so an item matched by
        // several keys is returned once, at its place in the sequence.
        TreeSet positions = new TreeSet();
        while (true) {
            AtomicValue key = (AtomicValue)keys.next();
            if (key == null) {
                break;
            }
            // Every key is first looked up under its own comparison key, before any casting.
            addHits(positions, index.map.get(comparer.getComparisonKey(key)));
            if (key instanceof UntypedAtomicValue) {
                if (convertUntypedToOther) {
                    for (Iterator it = index.types.iterator(); it.hasNext();) {
                        BuiltInAtomicType t = (BuiltInAtomicType)it.next();
                        // An untyped key is cast to each type recorded in types and looked up
                        // again. If the cast fails for any one of those types, the whole lookup
                        // stops with FORG0001.
                        ConversionResult k = key.convert(t, true, context);
                        if (!(k instanceof AtomicValue)) {
                            throw new XPathException("Cannot convert untyped key '" + key.getStringValue() +
                                    "' to " + t + " for comparison", "FORG0001", context);
                        }
                        addHits(positions, index.map.get(comparer.getComparisonKey((AtomicValue)k)));
                    }
                }
                // An untyped key skips the numeric and cast tables; it meets the untyped indexed
                // values only through the plain lookup above.
                continue;
            }
            for (Iterator it = index.types.iterator(); it.hasNext();) {
                BuiltInAtomicType t = (BuiltInAtomicType)it.next();
                // A typed key must be comparable with every type present in the index, not only
                // the types it could match. A single incomparable type raises XPTY0004 for the
                // whole lookup.
                if (!Type.isComparable(key.getPrimitiveType(), t, false)) {
                    throw new XPathException("Cannot compare key of type " + key.getPrimitiveType() +
                            " with indexed values of type " + t, "XPTY0004", context);
                }
            }
            // A numeric key meets the untyped indexed values through the double keys that
            // buildIndex entered under singleton lists. If any untyped indexed value was not a
            // number, FORG0001 is raised instead.
            if (convertUntypedToOther && key instanceof NumericValue) {
                if (index.untypedNotNumber) {
                    throw new XPathException("An untyped indexed value is not a number", "FORG0001", context);
                }
                addHits(positions, index.map.get(Collections.singletonList(comparer.getComparisonKey(key))));
            } else if (convertUntypedToOther && !(key instanceof StringValue)) {
                // a string key already matches the untyped values as strings
                BuiltInAtomicType t = key.getPrimitiveType();
                // For other non-string keys, the untyped values are cast to the key's primitive
                // type the first time that type is needed. The resulting table is stored in
                // index.cast, so each type's casts are done once per index.
                HashMap cast = (HashMap)index.cast.get(t);
                if (cast == null) {
                    cast = new HashMap();
                    for (int i = 0; i < index.untyped.size(); i += 2) {
                        ConversionResult c = ((AtomicValue)index.untyped.get(i)).convert(t, true, context);
                        if (!(c instanceof AtomicValue)) {
                            throw new XPathException("An untyped indexed value cannot be cast to " + t,
                                    "FORG0001", context);
                        }
                        enter(cast, comparer.getComparisonKey((AtomicValue)c), (Integer)index.untyped.get(i + 1));
                    }
                    index.cast.put(t, cast);
                }
                addHits(positions, cast.get(comparer.getComparisonKey(key)));
            }
        }
        // The sorted positions are turned back into items; an empty set gives an empty sequence.
        List result = new ArrayList(positions.size());
        for (Iterator it = positions.iterator(); it.hasNext();) {
            result.add(value.itemAt(((Integer)it.next()).intValue()));
        }
        return new SequenceExtent(result).iterate();
    }

    private static void addHits(TreeSet positions, Object hits) {
        if (hits != null) {
            positions.addAll((List)hits);
        }
    }

    /** The comparison key of an untyped value as a number, or null if it is not one */
    private static Object numericKey(AtomicValue v, AtomicComparer comparer, XPathContext context) {
        // The cast to double decides whether the value counts as a number. For example, untyped
        // "abc" fails and gives null, while "10" gives the comparison key of the double 10.
        ConversionResult d = v.convert(BuiltInAtomicType.DOUBLE, true, context);
        return (d instanceof AtomicValue ? comparer.getComparisonKey((AtomicValue)d) : null);
    }

    private Index buildIndex(Expression use, AtomicComparer comparer, XPathContext context) throws XPathException {
        Index index = new Index();
        // A minor context whose current iterator is base makes each item in turn the context item
        // for use.
        XPathContext c2 = context.newMinorContext();
        SequenceIterator base = value.iterate();
        c2.setCurrentIterator(base);
        int position = 0;
        while (base.next() != null) {
            SequenceIterator vals = use.iterate(c2);
            // Positions are zero-based, matching what itemAt in findItems expects.
            Integer pos = new Integer(position++);
            while (true) {
                AtomicValue v = (AtomicValue)vals.next();
                if (v == null) {
                    break;
                }
                enter(index.map, comparer.getComparisonKey(v), pos);
                if (v instanceof UntypedAtomicValue) {
                    // Untyped values are stored in alternating slots, value then position, for the
                    // per-type cast tables that findItems builds later.
                    index.untyped.add(v);
                    index.untyped.add(pos);
                    Object k = numericKey(v, comparer, context);
                    if (k == null) {
                        index.untypedNotNumber = true;
                    } else {
                        enter(index.map, Collections.singletonList(k), pos);
                    }
                } else {
                    BuiltInAtomicType t = v.getPrimitiveType();
                    // All numeric primitive types are recorded as NUMERIC, so one entry stands for
                    // every numeric type in the compatibility checks and casts in findItems.
                    index.types.add(t.isPrimitiveNumeric() ? BuiltInAtomicType.NUMERIC : t);
                }
            }
        }
        return index;
    }

    private static void enter(HashMap map, Object key, Integer pos) {
        List hits = (List)map.get(key);
        if (hits == null) {
            hits = new ArrayList(2);
            map.put(key, hits);
        }
        // Only the last entry is checked for a repeat, because positions are entered in ascending
        // order. For example, if use gives (5, 5) for item 3, position 3 is added once.
        if (hits.isEmpty() || !hits.get(hits.size() - 1).equals(pos)) {
            hits.add(pos);
        }
    }

}
