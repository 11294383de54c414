/*
 * Generates the Java source for one query body. QueryCompiler creates one instance, calls
 * compilePush on the body, then reads the text back with getCode. Each compileTo method finds the
 * ExpressionCompiler for the expression and passes it this service, so compilers recurse back
 * through it for subexpressions while every statement goes into one shared buffer. Local names
 * come from one counter, so they stay distinct across the whole body, and declare records each
 * local's Java type so that isInstance can test it later. Slot bindings and the stack of context
 * variable names must be set by the code that binds them before any reference to them is compiled.
 */
package com.welromex.codegen;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import net.sf.saxon.Configuration;
import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.ItemChecker;
import net.sf.saxon.expr.LastItemExpression;
import net.sf.saxon.expr.LazyExpression;
import net.sf.saxon.expr.LetExpression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.expr.LocalVariableReference;
import net.sf.saxon.functions.ItemAt;
import net.sf.saxon.functions.KeyFn;
import net.sf.saxon.functions.Lang;
import net.sf.saxon.functions.Matches;
import net.sf.saxon.functions.Minimax;
import net.sf.saxon.functions.SystemFunction;
import net.sf.saxon.om.NamePool;
import net.sf.saxon.om.StructuredQName;
import net.sf.saxon.pattern.AnyNodeTest;
import net.sf.saxon.pattern.NodeKindTest;
import net.sf.saxon.sort.AtomicComparer;
import net.sf.saxon.type.AnyItemType;
import net.sf.saxon.type.BuiltInAtomicType;
import net.sf.saxon.type.ItemType;
import net.sf.saxon.type.TypeHierarchy;
import net.sf.saxon.value.Value;

/**
 * The code-generation context. It emits Java source lines, allocates unique names, tracks the
 * declared Java locals and their types, maps XPath slots to Java names, and dispatches an
 * Expression to its ExpressionCompiler in the requested mode.
 */
public class CompilerService {

    private Configuration config;
    private StringBuffer code = new StringBuffer(4096);
    /**
     * Nesting depth in steps of four spaces. It starts at 2 so the body lines up inside process(),
     * which generateJava writes at depth 1, with its statements at depth 2.
     */
    private int indent = 2;
    /**
     * One counter is shared by every prefix (c, s, vr, it, comp, regex), so after s0 the next call
     * gives comp1. A number is never handed out twice by one service.
     */
    private int uniqueNumber = 0;
    private HashMap compilers = new HashMap(20);        // expression Class -> ExpressionCompiler
    /**
     * Used only for a system function named last that matches no class-based entry.
     */
    private ExpressionCompiler lastCompiler = new LastCompiler();
    private ValueCompiler valueCompiler = new ValueCompiler();
    /**
     * Entries are only added, never removed, so a name keeps its recorded type after the Java
     * block that declared it has closed.
     */
    private HashMap localTypes = new HashMap(50);       // Java variable name -> declared Class
    private HashMap xpathVariables = new HashMap(20);   // Integer slot -> Java variable name
    /**
     * A stack of Java names of context variables, whose top element is what generated calls
     * receive. It starts with context, the parameter name of the generated process method.
     */
    private List contextVariables = new ArrayList(5);
    /**
     * Clark names of keys already noted, so the note for each key is emitted only once.
     */
    private HashSet keys = new HashSet(5);

    /**
     * The LiteralCompiler is given the same valueCompiler instance that getValueCompiler returns.
     */
    public CompilerService(Configuration config) {
        this.config = config;
        contextVariables.add("context");
        compilers.put(Literal.class, new LiteralCompiler(valueCompiler));
        compilers.put(LetExpression.class, new LetExpressionCompiler());
        compilers.put(LazyExpression.class, new LazyExpressionCompiler());
        compilers.put(LocalVariableReference.class, new LocalVariableReferenceCompiler());
        compilers.put(ItemChecker.class, new ItemCheckerCompiler());
        compilers.put(LastItemExpression.class, new LastItemExpressionCompiler());
        compilers.put(ItemAt.class, new ItemAtCompiler());
        compilers.put(KeyFn.class, new KeyFnCompiler());
        compilers.put(Lang.class, new LangCompiler());
        compilers.put(Matches.class, new MatchesCompiler());
        compilers.put(Minimax.class, new MinimaxCompiler());
    }

    /**
     * Find the compiler for an expression: the one registered for its class or the nearest
     * superclass. fn:last() is recognized by its name.
     * @throws UnsupportedOperationException if there is no compiler for this kind of expression
     */
    public ExpressionCompiler getExpressionCompiler(Expression expr) {
        // Walks from the runtime class up to Object, then stops on null. A subclass with no entry
        // of its own gets the compiler of its nearest registered ancestor, for example Literal's
        // compiler for a class that extends Literal.
        for (Class c = expr.getClass(); c != null; c = c.getSuperclass()) {
            ExpressionCompiler ec = (ExpressionCompiler)compilers.get(c);
            if (ec != null) {
                return ec;
            }
        }
        // Tried only after the class walk fails. The null test guards getLocalName when the
        // function has no name.
        if (expr instanceof SystemFunction && ((SystemFunction)expr).getFunctionName() != null &&
                ((SystemFunction)expr).getFunctionName().getLocalName().equals("last")) {
            return lastCompiler;
        }
        throw new UnsupportedOperationException("No compiler is available for " + expr.getClass().getName());
    }

    /**
     * The mode methods below only dispatch. An expression kind with no compiler fails at
     * generation time with the UnsupportedOperationException from getExpressionCompiler.
     */
    public String compileToIterator(Expression expr) {
        return getExpressionCompiler(expr).compileToIterator(this, expr);
    }

    public String compileToItem(Expression expr) {
        return getExpressionCompiler(expr).compileToItem(this, expr);
    }

    public String compileToValueRepresentation(Expression expr) {
        return getExpressionCompiler(expr).compileToValueRepresentation(this, expr);
    }

    public String compileToEffectiveBooleanValue(Expression expr, ReturnAction action) {
        return getExpressionCompiler(expr).compileToEffectiveBooleanValue(this, expr, action);
    }

    public String compileToCharSequence(Expression expr) {
        return getExpressionCompiler(expr).compileToCharSequence(this, expr);
    }

    public void compilePush(Expression expr) {
        getExpressionCompiler(expr).compilePush(this, expr);
    }

    public void compileAsLoop(Expression expr, LoopAction action) {
        getExpressionCompiler(expr).compileAsLoop(this, expr, action);
    }

    public ValueCompiler getValueCompiler(Value value) {
        return valueCompiler;
    }

    public int getUniqueNumber() {
        // Post-increment, so the first call returns 0, then 1, 2 and so on.
        return uniqueNumber++;
    }

    /**
     * Emit one line of Java; a line ending in "{" opens a block and one starting with "}" closes one
     */
    public void emit(String javaLine) {
        // The indent is reduced before writing, so a closing brace lines up with the line that
        // opened its block. The indent > 0 guard stops extra closing lines from making it
        // negative. A line such as "} else {" reduces the indent here and raises it again below.
        if (javaLine.startsWith("}") && indent > 0) {
            indent--;
        }
        for (int i=0; i<indent; i++) {
            code.append("    ");
        }
        code.append(javaLine).append('\n');
        // A trailing comment is cut off before the brace test, so a line like "while (true) { //
        // loop" still opens a block. Only " // " with a space on each side is treated as the start
        // of a comment.
        int comment = javaLine.indexOf(" // ");
        if ((comment < 0 ? javaLine : javaLine.substring(0, comment)).endsWith("{")) {
            indent++;
        }
    }

    public void emitComment(String comment) {
        // Newlines become spaces because a line comment ends at a line break; otherwise the rest
        // of the text would be read as code.
        emit("// " + comment.replace('\n', ' '));
    }

    /**
     * Emit a statement that raises a dynamic error at run time
     */
    public void emitDynamicError(String message, String errorCode) {
        // Both strings go through javaEscape, so quotes or newlines in the message still give
        // valid literals. The current context variable is passed last.
        emit("dynamicError(" + javaEscape(message) + ", " + javaEscape(errorCode) + ", " +
                getContextVariableName() + ");");
    }

    public void declare(Class javaType, String varName, String initialValue, boolean isFinal) {
        // The type is written as a simple name, so it must be reachable through the imports of the
        // generated class. The type is also recorded so that isInstance can answer for varName
        // later.
        emit((isFinal ? "final " : "") + getJavaTypeName(javaType) + " " + varName + " = " + initialValue + ";");
        registerLocalVariable(javaType, varName);
    }

    public void assign(String var, String value) {
        emit(var + " = " + value + ";");
    }

    public String cast(String expr, Class type) {
        // For example, cast("null", AtomicValue.class) gives null unchanged, while cast("x",
        // AtomicValue.class) gives ((AtomicValue)x).
        if (expr.equals("null")) {
            return expr;
        }
        return "((" + getJavaTypeName(type) + ")" + expr + ")";
    }

    public void registerLocalVariable(Class javaType, String varName) {
        localTypes.put(varName, javaType);
    }

    /**
     * Ask whether a Java local was declared with a type that is the given class or a subtype of it
     */
    public boolean isInstance(String javaVar, Class type) {
        // A name that was never declared or registered gives false. A local declared as
        // AtomicValue gives true for AtomicValue itself and for any type it extends.
        Class declared = (Class)localTypes.get(javaVar);
        return declared != null && type.isAssignableFrom(declared);
    }

    public void setXPathVariableName(int slot, String javaName) {
        // Binding a slot again replaces the earlier name, so the binding compiled last wins.
        xpathVariables.put(new Integer(slot), javaName);
    }

    public String getXPathVariableName(int slot) {
        String name = (String)xpathVariables.get(new Integer(slot));
        // A slot never passed to setXPathVariableName fails here, during generation, rather than
        // in the generated code.
        if (name == null) {
            throw new UnsupportedOperationException("Variable in slot " + slot + " is not bound by compiled code");
        }
        return name;
    }

    /**
     * Generate a variable holding a comparer for the same types; the collation used is the
     * codepoint collation
     */
    public String compileAtomicComparer(AtomicComparer comparer) {
        // Each call declares a new final local such as comp7. The emitted line ends with a comment
        // naming the class of the given comparer, while both operand types are ANY_ATOMIC in every
        // case.
        String var = "comp" + getUniqueNumber();
        emit("final AtomicComparer " + var + " = GenericAtomicComparer.makeAtomicComparer(" +
                "BuiltInAtomicType.ANY_ATOMIC, BuiltInAtomicType.ANY_ATOMIC, CodepointCollator.getInstance(), " +
                getContextVariableName() + "); // " + comparer.getClass().getName());
        return var;
    }

    public String compileItemType(ItemType type) {
        // Only four kinds are supported. AnyNodeTest is matched by identity with its singleton
        // instance, a NodeKindTest is rebuilt from its primitive type number, and a built-in
        // atomic type is rebuilt from its fingerprint.
        if (type instanceof AnyItemType) {
            return "AnyItemType.getInstance()";
        } else if (type == AnyNodeTest.getInstance()) {
            return "AnyNodeTest.getInstance()";
        } else if (type instanceof NodeKindTest) {
            return "NodeKindTest.makeNodeKindTest(" + type.getPrimitiveType() + ")";
        } else if (type instanceof BuiltInAtomicType) {
            return "((BuiltInAtomicType)BuiltInType.getSchemaType(" + ((BuiltInAtomicType)type).getFingerprint() + "))";
        } else {
            throw new UnsupportedOperationException("Cannot compile item type " + type);
        }
    }

    public String compileRegularExpression(String javaRegex, int flagBits) {
        // Each call site gets its own final regexN local, built once where it is emitted. The flag
        // bits are written as a decimal int literal.
        String var = "regex" + getUniqueNumber();
        emit("final RegularExpression " + var + " = new JRegularExpression(" + javaEscape(javaRegex) +
                ", " + flagBits + ");");
        return var;
    }

    public String compileStructuredQName(StructuredQName name) {
        // The Clark name carries both namespace URI and local name in one string, so one escaped
        // literal is enough to rebuild the name.
        return "StructuredQName.fromClarkName(" + javaEscape(name.getClarkName()) + ")";
    }

    /**
     * Note a key used by the query: its definitions are those registered with the executable's
     * key manager (see CompiledUserQuery.getExecutable()), so no code is generated for them
     */
    public void makeKeyDefinitionFunction(StructuredQName keyName) {
        // HashSet.add returns false for a name that is already present, so several key() calls on
        // the same key produce one comment.
        if (keys.add(keyName.getClarkName())) {
            emitComment("key " + keyName.getClarkName() + " is defined in the executable's key manager");
        }
    }

    public TypeHierarchy getTypeHierarchy() {
        return config.getTypeHierarchy();
    }

    public Configuration getConfiguration() {
        return config;
    }

    public NamePool getNamePool() {
        return config.getNamePool();
    }

    public String getContextVariableName() {
        // The top of the stack. pushContextVariable and popContextVariable must be paired around
        // code compiled for an inner context, or later lines would name the wrong variable.
        return (String)contextVariables.get(contextVariables.size() - 1);
    }

    public String getContextItemVariableName() {
        return getContextVariableName() + ".getContextItem()";
    }

    /**
     * The context size as an integer item
     */
    public String getContextSizeVariableName() {
        // Returns an expression, not a variable, so each place that uses it calls getLast() again
        // at run time.
        return "new Int64Value(" + getContextVariableName() + ".getLast())";
    }

    public String getOutputterVariableName() {
        // Matches the local named out that QueryCompiler.generateJava declares at the start of
        // process().
        return "out";
    }

    public void pushContextVariable(String var) {
        contextVariables.add(var);
    }

    public void popContextVariable() {
        contextVariables.remove(contextVariables.size() - 1);
    }

    /**
     * Get the Java code generated so far
     */
    public String getCode() {
        return code.toString();
    }

    /**
     * The name of a Java type as written in source (classes are imported by package)
     */
    public static String getJavaTypeName(Class c) {
        if (c.isArray()) {
            // Arrays recurse on the component type, so Item[].class gives Item[] and a
            // two-dimensional array gives Item[][].
            return getJavaTypeName(c.getComponentType()) + "[]";
        }
        String name = c.getName();
        // Drops the package and turns the $ of a nested class into a dot, so java.util.Map$Entry
        // becomes Map.Entry. A primitive such as boolean has no dot and is returned unchanged.
        return name.substring(name.lastIndexOf('.') + 1).replace('$', '.');
    }

    /**
     * Make a quoted Java string literal
     */
    public static String javaEscape(String s) {
        StringBuffer sb = new StringBuffer(s.length() + 2);
        sb.append('"');
        for (int i=0; i<s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
                case '"':  sb.append("\\\""); break;
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default:
                    // Any char outside printable ASCII becomes a backslash-u escape padded to four
                    // hex digits, so char 0xe9 gives backslash, u, 00e9. A char is at most 0xffff,
                    // so four digits are always enough.
                    if (c < 32 || c > 126) {
                        String hex = Integer.toHexString(c);
                        sb.append("\\u");
                        for (int p=hex.length(); p<4; p++) {
                            sb.append('0');
                        }
                        sb.append(hex);
                    } else {
                        sb.append(c);
                    }
            }
        }
        return sb.append('"').toString();
    }

}
