/*
 * Compiles fn:min or fn:max to a Java expression that yields one item. A call on exactly two
 * singleton operands of the same primitive type is inlined as a comparison plus a conditional
 * choice. Any other argument is compiled to an iterator and passed to Minimax.minimax with a
 * compiled comparer. Both routes need a collation known at compile time and throw
 * UnsupportedOperationException when there is none.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.StaticProperty;
import net.sf.saxon.expr.Token;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.instruct.Block;
import net.sf.saxon.om.Item;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.sort.GenericAtomicComparer;
import net.sf.saxon.sort.StringCollator;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.TypeHierarchy;

public class MinimaxCompiler extends SingletonExpressionCompiler {

    public String compileToItem(CompilerService compiler, Expression expr) {
        Minimax exp = (Minimax)expr;
        Expression[] operands = exp.getArguments();
        int operator = exp.getDetails().opcode;
        final int n = compiler.getUniqueNumber();
        TypeHierarchy th = compiler.getTypeHierarchy();

        String resultVar = "minmax" + n;

        // The inline route needs a Block argument with exactly two children, each of cardinality
        // exactly one and both of the same primitive type, for example min(($a, $b)) over two
        // xs:integer singletons.
        if (operands[0] instanceof Block &&
                ((Block)operands[0]).getChildren().length==2 &&
                ((Block)operands[0]).getChildren()[0].getCardinality() == StaticProperty.EXACTLY_ONE &&
                ((Block)operands[0]).getChildren()[1].getCardinality() == StaticProperty.EXACTLY_ONE &&
                ((Block)operands[0]).getChildren()[0].getItemType(th).getPrimitiveType() ==
                        ((Block)operands[0]).getChildren()[1].getItemType(th).getPrimitiveType() ) {
            String v0 = compiler.compileToItem(((Block)operands[0]).getChildren()[0]);
            String v1 = compiler.compileToItem(((Block)operands[0]).getChildren()[1]);

            // Special case min(x, y) with known types. Use similar logic to comparison.
            BuiltInAtomicType type = (BuiltInAtomicType)operands[0].getItemType(th).getPrimitiveItemType();
            StringCollator sc = exp.getStringCollator();
            if (sc == null) {
                throw new UnsupportedOperationException("min/max with dynamic collation");
            }
            // The comparer is built at compile time for this primitive type and collation, and
            // compileComparison turns it into a Java boolean expression over v0 and v1.
            AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer(type, type, sc, compiler.getConfiguration().getConversionContext());
            // the comparison operator token code depends on whether this is min or max
            String jexp = SingletonComparisonCompiler.compileComparison(comp, v0, compiler,
                    v1, operator == 2 ? Token.FGT : Token.FLT);
            if (type == BuiltInAtomicType.DOUBLE || type == BuiltInAtomicType.FLOAT) {
                // A comparison cannot decide NaN: a NaN operand is the result, or with ignoreNaN
                // the other operand is.
                String first = (exp.isIgnoreNaN() ? v1 : v0);
                String second = (exp.isIgnoreNaN() ? v0 : v1);
                // Because && binds tighter than ||, the test is true when first is NaN, or when
                // second is not NaN and the comparison holds; true picks v0. Without ignoreNaN, v0
                // = NaN gives v0 and v1 = NaN gives v1, so NaN wins. With ignoreNaN, v1 = NaN
                // gives v0 and v0 = NaN gives v1, so the number wins.
                jexp = "(Double.isNaN(((NumericValue)" + first + ").getDoubleValue()) || " +
                        "!Double.isNaN(((NumericValue)" + second + ").getDoubleValue()) && " + jexp + ")";
            }

            // A false test, including equal operands under a strict comparison, selects v1.
            compiler.declare(Item.class, resultVar,
                    "(" + jexp + " ? " +
                            "(AtomicValue)" + v0 + " : " +
                            "(AtomicValue)" + v1 + ")", true);
            return resultVar;

        } else {
            String iterVar = compiler.compileToIterator(operands[0]);

            StringCollator sc = exp.getStringCollator();
            if (sc == null) {
                throw new UnsupportedOperationException("Collation must be known statically");
            }

            BuiltInAtomicType type = (BuiltInAtomicType)operands[0].getItemType(th).getPrimitiveItemType();
            AtomicComparer comp = GenericAtomicComparer.makeAtomicComparer(type, type, sc, compiler.getConfiguration().getConversionContext());
            // compileAtomicComparer supplies a name for the comparer in the generated code. The
            // opcode and ignoreNaN flag are written into the call as literals.
            String compVar = compiler.compileAtomicComparer(comp);

            // This route emits its own declaration, so resultVar is typed AtomicValue here but
            // Item on the inline route.
            compiler.emit("AtomicValue " + resultVar + " = Minimax.minimax(" + iterVar + ", " +
                    operator + ", " + compVar + ", " + exp.isIgnoreNaN() + ", " + compiler.getContextVariableName() + ");");

            return resultVar;
        }
    }

}
