/*
 * Writes declarations that rebuild a constant at run time. Each atomic item becomes its own final
 * local, built from its lexical form and type. A sequence becomes an array of those locals, which
 * is then wrapped in an iterator or appended item by item. A node anywhere in the value stops
 * generation with UnsupportedOperationException, after the declarations for earlier items have
 * already been emitted.
 */
package com.welromex.codegen;

import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StandardNames;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.EmptySequence;
import net.sf.saxon.value.QNameValue;
import net.sf.saxon.value.StringValue;
import net.sf.saxon.value.UntypedAtomicValue;
import net.sf.saxon.value.Value;

/**
 * Generates Java code that constructs a constant value. Only sequences of atomic values can be
 * compiled.
 */
public class ValueCompiler {

    /**
     * Declare a variable holding the atomic value and return its name
     */
    public String compileToItem(CompilerService compiler, AtomicValue value) {
        String var = "c" + compiler.getUniqueNumber();
        String lex = CompilerService.javaEscape(value.getStringValue());
        String init;
        // The value's own type label is kept when it is built in. For any other label the
        // primitive type is used, so the rebuilt value carries the primitive type instead.
        BuiltInAtomicType type = (value.getTypeLabel() instanceof BuiltInAtomicType ?
                (BuiltInAtomicType)value.getTypeLabel() : value.getPrimitiveType());
        String label = "(BuiltInAtomicType)BuiltInType.getSchemaType(" + type.getFingerprint() + ")";
        if (value instanceof UntypedAtomicValue) {
            init = "new UntypedAtomicValue(" + lex + ")";
        } else if (value instanceof QNameValue) {
            QNameValue q = (QNameValue)value;
            // A QName is rebuilt from prefix, namespace URI and local name, which its string value
            // alone would not carry.
            init = "new QNameValue(" + CompilerService.javaEscape(q.getPrefix()) + ", " +
                    CompilerService.javaEscape(q.getNamespaceURI()) + ", " +
                    CompilerService.javaEscape(q.getLocalName()) + ", " + label + ")";
        } else if (value instanceof StringValue &&
                value.getPrimitiveType().getFingerprint() == StandardNames.XS_STRING) {     // xs:string and types derived from it
            init = "new StringValue(" + lex + ", " + label + ")";
        } else {
            // any other type is made by casting its lexical form to its built-in type
            init = "new StringValue(" + lex + ").convert(" + label + ", true, " +
                    compiler.getContextVariableName() + ").asAtomic()";
        }
        compiler.declare(AtomicValue.class, var, init, true);
        return var;
    }

    /**
     * Declare variables for the items of the value, and return their names as an array initializer
     */
    private String compileItems(CompilerService compiler, Value value) {
        StringBuffer sb = new StringBuffer("new Item[]{");
        try {
            SequenceIterator iter = value.iterate();
            // count only decides whether a separator is written, so two items come out as new
            // Item[]{c1, c2}.
            int count = 0;
            while (true) {
                Item item = iter.next();
                if (item == null) {
                    break;
                }
                if (!(item instanceof AtomicValue)) {
                    throw new UnsupportedOperationException("Cannot compile a constant that contains nodes");
                }
                sb.append(count++ == 0 ? "" : ", ");
                sb.append(compileToItem(compiler, (AtomicValue)item));
            }
        } catch (XPathException err) {
            // A failure while iterating is reported with the same exception type as unsupported
            // content, carrying the original message.
            throw new UnsupportedOperationException("Cannot compile constant: " + err.getMessage());
        }
        return sb.append("}").toString();
    }

    public String compileToIterator(CompilerService compiler, Value value) {
        String var = "s" + compiler.getUniqueNumber();
        // Only EmptySequence skips the array. Any other value, even one holding no items, gets a
        // SequenceExtent over a possibly empty array.
        if (value instanceof EmptySequence) {
            compiler.declare(SequenceIterator.class, var, "EmptySequence.getInstance().iterate()", true);
        } else {
            compiler.declare(SequenceIterator.class, var, "new SequenceExtent(" + compileItems(compiler, value) + ").iterate()", true);
        }
        return var;
    }

    public void compilePush(CompilerService compiler, Value value) {
        if (value instanceof EmptySequence) {
            return;
        }
        String array = "a" + compiler.getUniqueNumber();
        compiler.declare(Item[].class, array, compileItems(compiler, value), true);
        // The for line has no brace, so emit leaves the indent unchanged for the lines that
        // follow.
        compiler.emit("for (int i=0; i<" + array + ".length; i++) " + compiler.getOutputterVariableName() +
                ".append(" + array + "[i], 0, NodeInfo.ALL_NAMESPACES);");
    }

    public String compileToEffectiveBooleanValue(CompilerService compiler, Value value, ReturnAction action) {
        String iter = compileToIterator(compiler, value);
        compiler.emit(action.output(compiler, "ExpressionTool.effectiveBooleanValue(" + iter + ")"));
        return action.getVariableName();
    }

}
