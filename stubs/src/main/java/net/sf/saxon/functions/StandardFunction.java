/* Part of the engine stand-in: the descriptions (Entry) of functions in a function table. */
package net.sf.saxon.functions;

import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.SequenceType;
import net.sf.saxon.value.Value;

/**
 * Function table entries. The engine's own function table is not part of the stand-in; the
 * entries are used by VendorFunctionLibrary.
 */
public abstract class StandardFunction {

    /** Declare the type of argument a of a function */
    public static void arg(Entry e, int a, ItemType type, int cardinality, Value resultIfEmpty) {
        e.argumentTypes[a] = SequenceType.makeSequenceType(type, cardinality);
        e.resultIfEmpty[a] = resultIfEmpty;
    }

    /**
     * The description of one function: its name, implementing class, opcode (passed to the
     * implementation), arity range and result type.
     */
    public static class Entry {
        public String name;
        public Class implementationClass;
        public int opcode;
        public int minArguments;
        public int maxArguments;
        public ItemType itemType;
        public int cardinality;
        public SequenceType[] argumentTypes;
        public Value[] resultIfEmpty;
    }

    /** Make an entry with room for the declared arguments */
    public static Entry makeEntry(String name, Class implementationClass, int opcode,
                                  int minArguments, int maxArguments, ItemType itemType, int cardinality) {
        Entry e = new Entry();
        e.name = name;
        e.implementationClass = implementationClass;
        e.opcode = opcode;
        e.minArguments = minArguments;
        e.maxArguments = maxArguments;
        e.itemType = itemType;
        e.cardinality = cardinality;
        int n = Math.min(maxArguments, 20);
        e.argumentTypes = new SequenceType[n];
        e.resultIfEmpty = new Value[n];
        return e;
    }
}
