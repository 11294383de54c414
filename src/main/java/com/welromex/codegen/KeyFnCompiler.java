/*
 * Generates code for key() calls whose key name is known at compile time, turning them into
 * run-time calls on the controller's KeyManager.selectByKey. Each call passes the key name, a
 * document root, the key value and the dynamic context. The resulting SequenceIterator is declared
 * under a fresh variable, s plus a unique number, and that name is returned.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.om.DocumentInfo;
import net.sf.saxon.om.NodeInfo;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.value.AtomicValue;
import net.sf.saxon.value.Cardinality;

/**
  * Compiler for the key() function. This case relies on run-time services of KeyManager.
  */

public class KeyFnCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {

        KeyFn exp = (KeyFn)expr;
        StructuredQName kn = exp.getStaticKeyName();
        // A key name that is not fixed at compile time stops compilation with
        // UnsupportedOperationException instead of emitting code.
        if (kn == null) {
           throw new UnsupportedOperationException("Can't compile code using dynamic calls on key()");
        }
        compiler.makeKeyDefinitionFunction(kn);


        int n = compiler.getUniqueNumber();
        String resultVar = "s" + n;

        String rootVar;
        // With a third argument, that expression supplies the search root. Otherwise the root is
        // the document root of the node in the context item variable, held in root plus the same
        // unique number.
        if (exp.getNumberOfArguments() == 3) {
            rootVar = compiler.compileToItem(exp.getArguments()[2]);
        } else {
            rootVar = "root" + n;
            compiler.declare(NodeInfo.class, rootVar, "getContextNode(" + compiler.getContextItemVariableName() +
                    ").getDocumentRoot()", true);
        }

        Expression actualValue = exp.getArguments()[1];


        // A key value that may hold several items is mapped item by item: each item is cast to
        // AtomicValue and looked up, and MappingIterator joins the resulting node sequences, so
        // values ("a", "b") give the nodes for "a" followed by those for "b". A value of at most
        // one item is looked up with a single direct call.
        if (Cardinality.allowsMany(actualValue.getCardinality())) {
            String masterVar = compiler.compileToIterator(actualValue);
            String cmf = "cmf" + n;
            compiler.emit("MappingFunction " + cmf + " = new MappingFunction() { // key() expression");
            compiler.emit("public SequenceIterator map(Item item) throws XPathException {");
                // The anonymous MappingFunction refers to the enclosing context variable and to
                // the root variable declared outside it.
                compiler.emit("return " + compiler.getContextVariableName() +
                                ".getController().getKeyManager().selectByKey(" +
                                compiler.compileStructuredQName(kn) + ", " +
                                compiler.cast(rootVar, DocumentInfo.class) + ", " +
                                compiler.cast("item", AtomicValue.class) + ", " +
                                compiler.getContextVariableName() +
                                ");");
            compiler.emit("}");
            compiler.emit("};");
            compiler.declare(SequenceIterator.class, resultVar, "new MappingIterator(" + masterVar +
                    ", " + cmf + ")", true);

        } else {
            String masterVar = compiler.compileToItem(actualValue);
            compiler.declare(SequenceIterator.class, resultVar,
                             compiler.getContextVariableName() +
                             ".getController().getKeyManager().selectByKey(" +
                             compiler.compileStructuredQName(kn) + ", " +
                             compiler.cast(rootVar, DocumentInfo.class) + ", " +
                             compiler.cast(masterVar, AtomicValue.class) + ", " +
                             compiler.getContextVariableName() +
                             ")", true);
        }
        return resultVar;
    }

}
