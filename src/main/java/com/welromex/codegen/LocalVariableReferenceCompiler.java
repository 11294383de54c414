/*
 * Compiles a reference to a local variable. It looks up the Java name that the binding registered
 * for the variable's slot, then adapts that name to the requested form. The declared Java class of
 * the variable, queried through isInstance, decides whether the name is used as it stands. If not,
 * Value.asIterator or Value.asItem converts it into a fresh, uniquely numbered variable, or the
 * superclass handles the case.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.om.Item;
import net.sf.saxon.om.SequenceIterator;
import net.sf.saxon.om.ValueRepresentation;

public class LocalVariableReferenceCompiler extends SequenceExpressionCompiler {

    public String compileToIterator(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference)expr;
        // A new iterator variable, such as v7, is declared on every call instead of reusing an
        // earlier one.
        String vblout = "v" + compiler.getUniqueNumber();
        compiler.declare(SequenceIterator.class, vblout, "Value.asIterator(" +
                compiler.getXPathVariableName(exp.getSlotNumber()) + ")", true);
        return vblout;
    }

    public String compileToValueRepresentation(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference)expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        if (compiler.isInstance(varName, ValueRepresentation.class)) {
            return varName;
        } else {
            // Any variable not declared as a ValueRepresentation, for example an Item or
            // IndexedValue, takes the superclass route.
            return super.compileToValueRepresentation(compiler, expr);
        }
    }

    public String compileToItem(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference)expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        if (compiler.isInstance(varName, Item.class)) {
            return varName;
        } else {
            String vblout = "v" + compiler.getUniqueNumber();
            compiler.declare(Item.class, vblout, "Value.asItem(" + varName + ")", true);
            return vblout;
        }
    }

    public void compilePush(CompilerService compiler, Expression expr) {
        LocalVariableReference exp = (LocalVariableReference)expr;
        String varName = compiler.getXPathVariableName(exp.getSlotNumber());
        // Only a variable declared as Item is appended straight to the outputter; sequence-valued
        // variables go through the superclass push.
        if (compiler.isInstance(varName, Item.class)) {
            compiler.emit(compiler.getOutputterVariableName() + ".append(" + varName + ", 0, NodeInfo.ALL_NAMESPACES);");
            // it must be an item
        } else {
            super.compilePush(compiler, expr);
        }
    }

    public String compileToCharSequence(CompilerService compiler, Expression expr) {
        String item = compileToItem(compiler, expr);
        // The item is null for an empty value, which yields the empty string. compileToItem
        // returns a variable name in both branches, so naming it twice in the generated code does
        // not evaluate anything twice.
        return "(" + item + " == null ? \"\" : " + item + ".getStringValueCS())";
    }


}
