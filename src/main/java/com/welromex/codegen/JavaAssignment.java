package com.welromex.codegen;

/**
 * Implements the action of putting the value of an expression into a named variable
 */
public class JavaAssignment implements ReturnAction {

    private Class theClass;
    private String variableName;

    public JavaAssignment (Class theClass, String variableName) {
        this.theClass = theClass;
        this.variableName = variableName;
    }

    /**
     * Produces an assignment to a variable that must already be declared. For example, "x" with
     * "a+b" gives "x = a+b;".
     */
    public String output (CompilerService compiler, String expression) {
        return variableName + " = " + expression + ";";
    }

    public String getVariableName() {
        return variableName;
    }


}
