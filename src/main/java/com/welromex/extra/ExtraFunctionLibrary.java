/*
 * Registers a set of extension functions so that calls to these names in expressions can be bound
 * to their implementing classes. Each entry records the function's argument counts and result
 * type, plus a type and cardinality for each argument. The parent's registrations run first. Then
 * register creates each entry, and StandardFunction.arg describes it argument by argument.
 */
package com.welromex.extra;

import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.functions.FormatDate;
import net.sf.saxon.functions.FormatNumber;
import net.sf.saxon.functions.StandardFunction;
import net.sf.saxon.functions.VendorFunctionLibrary;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.Type;

/**
 * This class contains a binding to additional Saxon extension functions. These include
 * functions for higher-order-function usage, for example saxon:call and saxon:function,
 * functions such as saxon:index and saxon:find which perform indexed searches, and
 * saxon:stream.
 */

public class ExtraFunctionLibrary extends VendorFunctionLibrary {

    protected void init() {

        // Must run before the registrations below so the inherited vendor functions are set up
        // first.
        super.init();

        StandardFunction.Entry e;

        // Each register call gives the local name, the implementing class, an operation code, the
        // minimum and maximum argument counts, and then the result item type and cardinality. Here
        // analyze-string takes 4 or 5 arguments, the fifth being the optional regex flags.
        e = register("analyze-string", AnalyzeStringFunction.class, 0, 4, 5, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        // The input string may be empty, but the regex is required. Arguments 2 and 3 are the
        // callback functions for matching and non-matching substrings.
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 3, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        // Up to 999 arguments are allowed, but only argument 0 is described here.
        // DynamicFunctionCall's getRequiredType accepts any sequence for every argument.
        e = register("call", DynamicFunctionCall.class, 0, 1, 999, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // With one argument, find returns the whole indexed sequence. The optional second argument
        // supplies the keys to look up.
        e = register("find", Find.class, 0, 1, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // Exactly two arguments, a function name and an arity. DynamicFunction further requires
        // both to be literals, or it raises an error at compile time.
        e = register("function", DynamicFunction.class, 0, 2, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.INTEGER, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        e = register("for-each-group", ForEachGroupFunction.class, 0, 3, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE, null);

        // The same FormatDate class serves format-date, format-dateTime and format-time. The three
        // entries differ only in the operation code and the type of argument 0, and each takes 2
        // to 5 arguments.
        e = register("format-date", FormatDate.class, StandardNames.XS_DATE, 2, 5, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        e = register("format-dateTime", FormatDate.class, StandardNames.XS_DATE_TIME, 2, 5, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.DATE_TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        e = register("format-number", FormatNumber.class, 0, 2, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.NUMERIC, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        e = register("format-time", FormatDate.class, StandardNames.XS_TIME, 2, 5, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.TIME, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 3, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);
        StandardFunction.arg(e, 4, BuiltInAtomicType.STRING, StaticProperty.ALLOWS_ZERO_OR_ONE, null);

        // Index takes a sequence, a single atomic argument and an optional third string argument,
        // and returns exactly one item.
        e = register("index", Index.class, 0, 2, 3, Type.ITEM_TYPE, StaticProperty.EXACTLY_ONE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, BuiltInAtomicType.ANY_ATOMIC, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 2, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);

        e = register("stream", StreamFn.class, 0, 1, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);

        // The third argument must be exactly one element node, and the result is at most one item.
        e = register("result-document", ResultDocumentFunction.class, 0, 3, 3, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_ONE);
        StandardFunction.arg(e, 0, BuiltInAtomicType.STRING, StaticProperty.EXACTLY_ONE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 2, NodeKindTest.ELEMENT, StaticProperty.EXACTLY_ONE, null);

        // Try takes exactly two arguments, and each may be any sequence.
        e = register("try", Try.class, 0, 2, 2, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE);
        StandardFunction.arg(e, 0, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
        StandardFunction.arg(e, 1, Type.ITEM_TYPE, StaticProperty.ALLOWS_ZERO_OR_MORE, null);
    }
}
