/* Part of the engine stand-in: groups a sequence by key values (for-each-group group-by). */
package net.sf.saxon.sort;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.SequenceExtent;

/**
 * Iterates over groups: next() gives the first item of each group, in order of first appearance,
 * and getCurrentGroup() the items of the current group. An item goes into one group per distinct key.
 */
public class GroupByIterator implements SequenceIterator {

    private SequenceIterator population;
    private Expression keyExpression;
    private XPathContext context;
    private StringCollator collator;
    private List groups;
    private int position = 0;

    public GroupByIterator(SequenceIterator population, Expression keyExpression, XPathContext context,
                           StringCollator collator) throws XPathException {
        this.population = population;
        this.keyExpression = keyExpression;
        this.context = context;
        this.collator = collator == null ? CodepointCollator.getInstance() : collator;
        buildGroups();
    }

    private void buildGroups() throws XPathException {
        groups = new ArrayList();
        HashMap index = new HashMap();
        AtomicComparer comparer = new GenericAtomicComparer(collator, context);
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(population);
        Item item;
        while ((item = population.next()) != null) {
            SequenceIterator keys = keyExpression.iterate(c2);
            List seen = new ArrayList();
            Item key;
            while ((key = keys.next()) != null) {
                Object k = comparer.getComparisonKey((AtomicValue)key);
                if (seen.contains(k)) {
                    continue;
                }
                seen.add(k);
                List group = (List)index.get(k);
                if (group == null) {
                    group = new ArrayList();
                    index.put(k, group);
                    groups.add(group);
                }
                group.add(item);
            }
        }
    }

    public Item next() {
        if (position >= 0 && position < groups.size()) {
            return (Item)((List)groups.get(position++)).get(0);
        }
        position = -1;
        return null;
    }

    public Item current() {
        return position > 0 ? (Item)((List)groups.get(position - 1)).get(0) : null;
    }

    public int position() {
        return position;
    }

    public void close() {
    }

    public SequenceIterator getAnother() throws XPathException {
        // Throws here, where Saxon builds a fresh grouping over another iterator of the same
        // population.
        throw new UnsupportedOperationException("The engine stand-in does not restart a grouping");
    }

    public int getProperty() {
        return 0;
    }

    /** Get the items of the current group */
    public SequenceIterator getCurrentGroup() throws XPathException {
        return new SequenceExtent((List)groups.get(position - 1)).iterate();
    }
}
