package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.om.NodeInfo;

/**
 * Compiler for the lang() function
 */

public class LangCompiler extends ToBooleanCompiler {

    public String compileToEffectiveBooleanValue(CompilerService compiler, Expression expr, ReturnAction result) {
        Lang exp = (Lang)expr;

        String langVar = compiler.compileToItem(exp.getArguments()[0]);
        // An empty first argument, the literal "null" or a null item at run time, is tested as
        // the empty string.
        langVar = (langVar.equals("null") ? "\"\"" :
                "(" + langVar + "==null ? \"\" : " + langVar + ".getStringValue())");

        String nodeVar;
        if (exp.getNumberOfArguments() == 2) {
            nodeVar = compiler.compileToItem(exp.getArguments()[1]);
        } else {
            // With one argument, the node tested is the context item.
            nodeVar = compiler.getContextItemVariableName();
        }

        String calc = "Lang.isLang(" + langVar + ", " +
                compiler.cast(nodeVar, NodeInfo.class) +")";
        compiler.emit(result.output(compiler, calc));

        return result.getVariableName();
    }

}
