/*
 * Checks the command-line query compiler three ways: running main in-process on real query files
 * and reading what it writes to stderr, driving QueryCompiler directly to see where generated Java
 * lands, and calling the private class-name builder by reflection. Bad options are tried in a
 * child JVM, so the process ending there cannot end the test runner. Each test makes its own
 * temporary files, so the tests share no state and may run in any order.
 */
package com.welromex.codegen;

import static org.junit.Assert.*;

import com.welromex.CompileQuery;
import com.welromex.validate.SchemaAwareConfiguration;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

import net.sf.saxon.expr.Expression;
import net.sf.saxon.expr.Literal;
import net.sf.saxon.value.Int64Value;

import org.junit.Test;

/**
 * CompileQuery's options and class naming; the query text goes to the engine stand-in, which
 * parses no XQuery.
 */
public class CompileQueryTest {

    /**
     * Every query file gets the same small content with one enclosed expression, since only the
     * file names and the compile messages are checked.
     */
    private static File query(File dir, String name) throws Exception {
        File f = new File(dir, name);
        FileWriter w = new FileWriter(f);
        w.write("<a>{1 + 1}</a>");
        w.close();
        return f;
    }

    /** Run CompileQuery in a new JVM (it exits on a usage error); return its exit code and stderr */
    private static String exec(String[] args) throws Exception {
        // The four leading slots hold the java launcher, -cp, this test's own class path and the
        // main class, so the child sees the same classes; the caller's arguments follow from slot
        // 4.
        String[] cmd = new String[args.length + 4];
        cmd[0] = System.getProperty("java.home") + "/bin/java";
        cmd[1] = "-cp";
        cmd[2] = System.getProperty("java.class.path");
        cmd[3] = "com.welromex.CompileQuery";
        System.arraycopy(args, 0, cmd, 4, args.length);
        // Stderr is merged into stdout so a single read captures the usage message. Reading to the
        // end before waitFor keeps the child from blocking on a full pipe. The result looks like
        // "2 No input queries supplied".
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        InputStream in = p.getInputStream();
        String out = new String(in.readAllBytes());
        return p.waitFor() + " " + out.trim();
    }

    @Test
    public void compilesEachFileThroughTheStandInParser() throws Exception {
        File dir = Files.createTempDirectory("cq").toFile();
        File q1 = query(dir, "my-first.query.xq");
        File q2 = query(dir, "second.xq");
        File jdir = new File(dir, "java");
        // System.err is swapped for a buffer around main and restored in finally, so a throwing
        // main cannot leave the test runner writing into the buffer.
        PrintStream saved = System.err;
        ByteArrayOutputStream err = new ByteArrayOutputStream();
        System.setErr(new PrintStream(err, true));
        try {
            CompileQuery.main(new String[]{"-t", "-package", "a.b", "-jdir", jdir.getPath(), q1.getPath(), q2.getPath()});
            CompileQuery.main(new String[]{"-servlet", q1.getPath()});
        } finally {
            System.setErr(saved);
        }
        // Ten lines come from both calls together. Only the lines whose text is fixed are checked
        // by position; the others are not compared.
        String[] lines = err.toString().trim().split("\r?\n");
        assertEquals(err.toString(), 10, lines.length);
        assertTrue(lines[1].startsWith("Java version"));
        assertEquals("Compiling " + q1.getAbsolutePath(), lines[2]);
        assertEquals("The engine stand-in does not parse XQuery", lines[3]);
        assertEquals("Query compilation failed", lines[4]);
        assertEquals("Compiling " + q2.getAbsolutePath(), lines[5]);
        assertEquals("Query compilation failed", lines[7]);
        assertEquals("Query compilation failed", lines[9]);
        // A failed compilation must not create the a/b package directory under -jdir.
        assertFalse(new File(jdir, "a/b").exists());
    }

    @Test
    public void writesJavaInTheCurrentDirectoryWithoutJdir() throws Exception {
        // compileQuery is overridden to return a constant literal, so the empty input stream is
        // never parsed and generation runs on a known tree.
        QueryCompiler qc = new QueryCompiler(new SchemaAwareConfiguration()) {
            protected Expression compileQuery(String text) {
                return new Literal(new Int64Value(1));
            }
        };
        qc.setClassName("cqtest.Q");
        // An empty-path output directory makes the package path resolve against the working
        // directory, which is why the expected file is made absolute before comparing.
        qc.setOutputDirectory(new File(""));        // as CompileQuery leaves it without -jdir
        File java = qc.compileQueryToJava(new ByteArrayInputStream(new byte[0]), null);
        try {
            assertEquals(new File("cqtest/Q.java").getAbsoluteFile(), java);
            assertTrue(java.exists());
        } finally {
            // The file goes first and then its package directory, because File.delete does not
            // remove a directory that still holds a file; this leaves the working directory as it
            // was.
            java.delete();
            java.getParentFile().delete();
        }
    }

    @Test
    public void makesClassNamesFromFileNames() throws Exception {
        // makeClassName is private, so it is reached through reflection with setAccessible.
        Method m = CompileQuery.class.getDeclaredMethod("makeClassName", new Class[]{File.class});
        m.setAccessible(true);
        // Pairs of file name and expected class name. Only the text before the first dot counts,
        // and hyphens and spaces split words that are capitalised and joined ("my-first.query.xq"
        // gives "MyFirst"). Letters after a word's first are lowercased ("MYQuery" gives
        // "Myquery"), underscores are kept, a leading digit gets a "_" prefix, and a leading dot
        // is skipped.
        String[] cases = {"my-first.query.xq", "MyFirst", "MYQuery.xq", "Myquery", "2query.xq", "_2Query",
                          "a_b c.xq", "A_bC", ".hidden", "Hidden"};
        for (int i = 0; i < cases.length; i += 2) {
            assertEquals(cases[i + 1], m.invoke(new CompileQuery(), new Object[]{new File("/x/" + cases[i])}));
        }
    }

    @Test
    public void refusesBadOptions() throws Exception {
        // Each expected string is the exit code 2, then a space, then the message, in the form
        // exec returns.
        assertEquals("2 No class name follows -class", exec(new String[]{"-class"}));
        assertEquals("2 -class specified with more than one query", exec(new String[]{"-class", "C", "a.xq", "b.xq"}));
        assertEquals("2 Unrecognized option -x", exec(new String[]{"-x", "a.xq"}));
        assertEquals("2 No input queries supplied", exec(new String[]{"-e"}));
    }
}
