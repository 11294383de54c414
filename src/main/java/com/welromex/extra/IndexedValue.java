package com.welromex.extra;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.Iterator;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

/**
 * A materialized sequence that builds, on first use, a hash index for each "use" expression.
 * A lookup returns, in sequence order, the items whose atomized use value equals one of the keys.
 */
public class IndexedValue extends Value {

    private SequenceExtent value;
    private Map indexes = new IdentityHashMap(4);    // use Expression -> HashMap(comparison key -> List of Integer)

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
     * @param convertUntypedToOther true if untyped keys are compared as strings with typed values
     *        (the index holds comparison keys, so this makes no difference to the lookup)
     * @param comparer gives the comparison keys of the values
     */
    public SequenceIterator findItems(Expression use, SequenceIterator keys, boolean convertUntypedToOther,
                                      AtomicComparer comparer, XPathContext context) throws XPathException {
        HashMap index = (HashMap)indexes.get(use);
        if (index == null) {
            index = buildIndex(use, comparer, context);
            indexes.put(use, index);
        }
        TreeSet positions = new TreeSet();
        while (true) {
            Item key = keys.next();
            if (key == null) {
                break;
            }
            List hits = (List)index.get(comparer.getComparisonKey((AtomicValue)key));
            if (hits != null) {
                positions.addAll(hits);
            }
        }
        List result = new ArrayList(positions.size());
        for (Iterator it = positions.iterator(); it.hasNext();) {
            result.add(value.itemAt(((Integer)it.next()).intValue()));
        }
        return new SequenceExtent(result).iterate();
    }

    private HashMap buildIndex(Expression use, AtomicComparer comparer, XPathContext context) throws XPathException {
        HashMap index = new HashMap(value.getLength() * 2 + 1);
        XPathContext c2 = context.newMinorContext();
        SequenceIterator base = value.iterate();
        c2.setCurrentIterator(base);
        int position = 0;
        while (base.next() != null) {
            SequenceIterator vals = use.iterate(c2);
            while (true) {
                Item v = vals.next();
                if (v == null) {
                    break;
                }
                Object k = comparer.getComparisonKey((AtomicValue)v);
                List hits = (List)index.get(k);
                if (hits == null) {
                    hits = new ArrayList(2);
                    index.put(k, hits);
                }
                Integer pos = new Integer(position);
                if (hits.isEmpty() || !hits.get(hits.size() - 1).equals(pos)) {
                    hits.add(pos);
                }
            }
            position++;
        }
        return index;
    }

}
