package com.welromex.codegen;

/**
 * The per-item body used when a sequence is compiled as a Java loop.
 */
public interface LoopAction {

    /**
     * Emit the code of the loop body for one item
     * @param itemVar the name of the Java variable holding the current item (never null inside the body)
     */
    public void compileLoopBody(CompilerService compiler, String itemVar);

}
