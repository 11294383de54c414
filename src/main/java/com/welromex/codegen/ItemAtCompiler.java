/*
 * Generates Java source text for item-at(seq, index), the 1-based lookup of one item in a
 * sequence. The sequence is compiled to an iterator variable and the index to an expression of
 * type long. The two are combined into one conditional expression, declared as an Item variable
 * whose name is returned for use in later generated code.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.functions.ItemAt;
import net.sf.saxon.om.Item;
import net.sf.saxon.trans.XPathException;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Cardinality;
import net.sf.saxon.value.IntegerValue;
import net.sf.saxon.value.NumericValue;

/**
  * Compiler for the item-at() function.
  */

public class ItemAtCompiler extends SingletonExpressionCompiler {

    /**
     * Compiles item-at(seq, index) to code that starts a TailIterator at the index position and
     * takes its first item; an index below 1 gives null (the empty sequence). The result is held
     * in a variable named "itemAt" plus a unique number.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {

        TypeHierarchy th = compiler.getTypeHierarchy();

        int n = compiler.getUniqueNumber();

        ItemAt exp = (ItemAt)expr;

        Expression arg0 = exp.getArguments()[0];
        String baseVar = compiler.compileToIterator(arg0);

        Expression arg1 = exp.getArguments()[1];
        String intVar;
        String indexVar = null;

        // A literal integer index is written straight into the source as a number. Index 3 gives
        // the text "3", so the code becomes (3 < 1 ? null : TailIterator.make(base,
        // (int)3).next()); the checked XPathException from longValue is rethrown unchecked as an
        // AssertionError.
        if (arg1 instanceof Literal && ((Literal)arg1).getValue() instanceof IntegerValue) {
            try {
                intVar = "" + ((IntegerValue)((Literal)arg1).getValue()).longValue();
            } catch (XPathException err) {
                throw new AssertionError(err);
            }
        } else {
            indexVar = compiler.compileToItem(arg1);
            indexVar = compiler.cast(indexVar, NumericValue.class);
            // For an index that is not statically an integer, a fractional value becomes 0, which
            // the < 1 test turns into null: index 2.5 selects nothing.
            boolean indexIsInteger = th.isSubType(arg1.getItemType(th), BuiltInAtomicType.INTEGER);
            if (indexIsInteger) {
                intVar = indexVar + ".longValue()";
            } else {
                intVar = "(" +indexVar + ".isWholeNumber() ? " + indexVar + ".longValue() : 0 )";
            }
        }

        boolean indexExists = !Cardinality.allowsZero(arg1.getCardinality());

        String resultVar = "itemAt" + n;
        String javaCode = "(" + intVar + " < 1 ? null : TailIterator.make(" + baseVar +", " +
                "(int)" + intVar + ").next())";

        // When the index may be empty, a null index yields null before its value is read.
        if (!indexExists) {
            javaCode = "(" + indexVar + "==null ? null : " + javaCode + ")";
        }

        compiler.declare(Item.class, resultVar, javaCode, true);

        return resultVar;
    }

}
