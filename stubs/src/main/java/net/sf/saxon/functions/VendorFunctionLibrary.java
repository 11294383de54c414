/* Part of the engine stand-in: the library of vendor extension functions, bound by name and arity. */
package net.sf.saxon.functions;

import java.util.HashMap;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticContext;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.ItemType;

/**
 * The vendor extension functions. Each function is registered as a StandardFunction.Entry naming
 * the SystemFunction subclass that implements it; a call is bound by making an instance of that
 * class. The engine's own extension functions are not part of the stand-in: init() registers none.
 */
public class VendorFunctionLibrary implements FunctionLibrary {

    /** The namespace of the vendor functions */
    public static final String NAMESPACE = "http://saxon.sf.net/";

    private HashMap functionTable;

    public VendorFunctionLibrary() {
        init();
    }

    /** Register the functions of the library */
    protected void init() {
        // Saxon fills this table with its saxon: functions, but here it starts empty, so bind
        // returns null for every call unless a subclass registers entries.
        functionTable = new HashMap(30);
    }

    /** Register a function, returning its entry so that its argument types can be declared */
    protected StandardFunction.Entry register(String name, Class implementationClass, int opcode,
                                              int minArguments, int maxArguments,
                                              ItemType itemType, int cardinality) {
        StandardFunction.Entry e = StandardFunction.makeEntry(
                name, implementationClass, opcode, minArguments, maxArguments, itemType, cardinality);
        functionTable.put(name, e);
        return e;
    }

    /** Get the entry of a function by local name, or null */
    public StandardFunction.Entry getEntry(String localName) {
        return (StandardFunction.Entry)functionTable.get(localName);
    }

    public Expression bind(StructuredQName functionName, Expression[] staticArgs, StaticContext env)
            throws XPathException {
        if (!NAMESPACE.equals(functionName.getNamespaceURI())) {
            return null;
        }
        StandardFunction.Entry entry = getEntry(functionName.getLocalName());
        if (entry == null) {
            return null;
        }
        int arity = staticArgs.length;
        if (arity < entry.minArguments || arity > entry.maxArguments) {
            throw new XPathException("Function " + functionName.getDisplayName() + " cannot be called with " +
                    arity + pluralArguments(arity), "XPST0017");
        }
        SystemFunction f;
        try {
            f = (SystemFunction)entry.implementationClass.newInstance();
        } catch (Exception e) {
            throw new XPathException("Failed to load function " + functionName.getDisplayName() + ": " + e);
        }
        f.setDetails(entry);
        f.setFunctionName(functionName);
        f.setArguments(staticArgs);
        return f;
    }

    /** Bind a vendor function by its local name */
    public Expression makeSaxonFunction(String localName, StaticContext env, Expression[] arguments)
            throws XPathException {
        return bind(new StructuredQName("saxon", NAMESPACE, localName), arguments, env);
    }

    /** " argument" or " arguments", to follow a number */
    public static String pluralArguments(int num) {
        return num == 1 ? " argument" : " arguments";
    }
}
