/*
 * Groups a sequence by keys computed by one function item and applies a second function item to
 * each group, concatenating the results. The grouping iterator is made the current iterator of a
 * minor context. The context-mapping iterator then advances it one group at a time, and each call
 * to map reads the group the grouper is currently on.
 */
package com.welromex.extra;

import net.sf.saxon.expr.Atomizer;
import net.sf.saxon.expr.ContextMappingFunction;
import net.sf.saxon.expr.ContextMappingIterator;
import net.sf.saxon.expr.XPathContext;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.sort.GroupByIterator;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.value.SequenceExtent;
import net.sf.saxon.value.Value;

public class ForEachGroupFunction extends SystemFunction {

    /**
     * Evaluate the function
     */

    public SequenceIterator iterate(XPathContext context) throws XPathException {
        SequenceIterator population = argument[0].iterate(context);
        // Arguments 1 and 2 must evaluate to FirstClassFunction items, or the casts fail. The key
        // function's result is atomized to give the grouping keys, which are compared with the
        // default collation.
        FirstClassFunction key = (FirstClassFunction)argument[1].evaluateItem(context);
        FirstClassFunction action = (FirstClassFunction)argument[2].evaluateItem(context);
        GroupByIterator grouper = new GroupByIterator(
                population,
                new Atomizer(
                        new ContextCall(key),
                        context.getConfiguration()
                ),
                context,
                context.getDefaultCollation());
        ForEachGroupMappingFunction map = new ForEachGroupMappingFunction();
        map.grouper = grouper;
        map.action = action;
        // A minor context is used so that setting the current iterator does not change the
        // caller's context.
        XPathContext c2 = context.newMinorContext();
        c2.setCurrentIterator(grouper);
        return new ContextMappingIterator(map, c2);
    }

    private static class ForEachGroupMappingFunction implements ContextMappingFunction {
        public GroupByIterator grouper;
        public FirstClassFunction action;

        /*@NotNull*/
        public SequenceIterator map(XPathContext context)
        throws XPathException {
            // The current group is materialized into a SequenceExtent because the action receives
            // the whole group as its single argument value.
            SequenceExtent group = new SequenceExtent(grouper.getCurrentGroup());
            Value[] args = new Value[]{group};
            return Value.getIterator(action.invoke(args, context));
        }
    }

}
