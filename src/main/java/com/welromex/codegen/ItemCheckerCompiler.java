/*
 * Emits Java code that checks at run time that the items produced by a base expression conform to
 * a required item type, and raises the dynamic error built from the role locator when one does
 * not. The single-item, iterator and push paths all share compileErrorCheck, which writes an if
 * statement testing the item and enclosing the error. The checked value itself passes through
 * unchanged, so callers get the base expression's variable or an iterator wrapping it.
 */
package com.welromex.codegen;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.RoleLocator;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.value.Cardinality;

/**
  * Compiler for ItemChecker expressions. This checks that each item in a sequence matches
  * a given item type.
  */

public class ItemCheckerCompiler extends SequenceExpressionCompiler {

    /**
     * The check is emitted straight after the base expression's code, and the same variable is
     * returned. When the base may be empty, a null item is let through without error.
     */
    public String compileToItem(CompilerService compiler, Expression expr) {
        ItemChecker exp = (ItemChecker)expr;
        ItemType requiredType = exp.getRequiredType();
        RoleLocator role = exp.getRoleLocator();

        String itemVar = compiler.compileToItem(exp.getBaseExpression());
        boolean allowEmpty = Cardinality.allowsZero(exp.getBaseExpression().getCardinality());
        compileErrorCheck(itemVar, requiredType, allowEmpty, compiler, role);
        return itemVar;
    }

    /**
     * Each item read from the returned iterator passes through the generated map method, which
     * checks it and returns it unchanged, so an error surfaces only when the offending item is
     * reached. The item is a parameter named "item", and no null test is emitted for it.
     */
    public String compileToIterator(CompilerService compiler, Expression expr) {
        ItemChecker exp = (ItemChecker)expr;
        ItemType requiredType = exp.getRequiredType();
        RoleLocator role = exp.getRoleLocator();

        String sequenceVar = compiler.compileToIterator(exp.getBaseExpression());

        int n = compiler.getUniqueNumber();
        String mf = "itemCheck" + n;
        String resultVar = "s" + n;

        compiler.emit("ItemMappingFunction " + mf + " = new ItemMappingFunction() { // check item type");
            compiler.emit("public Item map(Item item) throws XPathException {");
                compileErrorCheck("item", requiredType, false, compiler, role);
                compiler.emit("return item;");
            compiler.emit("}");
        compiler.emit("};");

        compiler.emit("SequenceIterator " + resultVar + " = new EveryItemMappingIterator(" +
            sequenceVar + ", " + mf + ");");

        return resultVar;
    }

    private void compileErrorCheck(String itemVar, ItemType requiredType, boolean allowEmpty,
                                   CompilerService compiler, RoleLocator role) {
        String typeVar = compiler.compileItemType(requiredType);
        // With allowEmpty the test gains a null guard: for item variable x and type string it
        // reads if (x!=null && !(x instanceof StringValue)) {, so a null x skips the error.
        String precondition = (allowEmpty ? itemVar + "!=null && " : "");
        // Common types get a direct instanceof test on the matching Saxon value class; the node
        // test is matched by identity with its singleton, and the atomic types by equals. Other
        // types fall through to matchesItem on the compiled type, which needs a variable named
        // config in scope in the generated code.
        if (requiredType == AnyNodeTest.getInstance()) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof NodeInfo)) {");
        } else if (requiredType.equals(BuiltInAtomicType.ANY_ATOMIC)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof AtomicValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.STRING)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof StringValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.NUMERIC)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof NumericValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.BOOLEAN)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof BooleanValue)) {");
        } else if (requiredType.equals(BuiltInAtomicType.ANY_URI)) {
            compiler.emit("if (" + precondition + "!(" + itemVar + " instanceof AnyURIValue)) {");
        } else {
            // general case for any type not covered above
            compiler.emit("if (" + precondition + "!" + typeVar + ".matchesItem(" +
                itemVar + ", true, config)) {");
        }
        // The error call is emitted inside the if block opened above, and the next line closes
        // that block.
        compiler.emitDynamicError(role.composeRequiredMessage(requiredType, compiler.getNamePool()),
                                  role.getErrorCode());
        compiler.emit("}");
    }


    public void compilePush(CompilerService compiler, Expression expr) {
        int loc = expr.getLocationId();
        ItemChecker exp = (ItemChecker)expr;
        ItemType requiredType = exp.getRequiredType();
        RoleLocator role = exp.getRoleLocator();

        // When the checked expression can yield several items, the generated loop reads the
        // checked iterator until it returns null, checking each item and appending it to the
        // outputter with the expression's location id. Otherwise a single item is appended only
        // when it is not null, so an empty result writes nothing.
        if (Cardinality.allowsMany(exp.getCardinality())) {
            String iter = compileToIterator(compiler, exp);
            String vbl = "it" + compiler.getUniqueNumber();
            compiler.emit("while (true) {");
                compiler.emit("Item "+vbl+" = " + iter + ".next();");
                compiler.emit("if (" + vbl + " == null) break;");
                compileErrorCheck(vbl, requiredType, false, compiler, role);
                compiler.emit(compiler.getOutputterVariableName()+".append("+vbl+", "+loc+", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        } else {
            String item = compileToItem(compiler, exp);
            compiler.emit("if (" + item + " != null) {");
                compileErrorCheck(item, requiredType, false, compiler, role);
                compiler.emit(compiler.getOutputterVariableName()+".append("+item+", "+loc+", NodeInfo.ALL_NAMESPACES);");
            compiler.emit("}");
        }
    }

}
