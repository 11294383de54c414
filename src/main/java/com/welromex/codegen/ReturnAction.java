package com.welromex.codegen;

/**
 * Says what generated code does with a computed value: assign it to a variable, return it, ...
 */
public interface ReturnAction {

    /**
     * Produce the Java statement that delivers the value of a Java expression
     */
    public String output(CompilerService compiler, String javaExpression);

    /**
     * Get the name of the Java variable that holds the delivered value, if any
     */
    public String getVariableName();

}
