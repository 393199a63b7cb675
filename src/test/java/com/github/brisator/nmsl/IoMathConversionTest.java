/*
 * Runs small programs and compares what they print, one line for each print, or the message of the
 * error a failing program raises. The programs cover files and standard input, trigonometry, type
 * conversion and sleep.
 */
package com.github.brisator.nmsl;

import org.junit.Test;

import java.io.File;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class IoMathConversionTest extends NmslTestBase {

    @Test
    public void writesAndReadsFiles() throws IOException {
        File file = File.createTempFile("nmsl", ".txt");
        file.deleteOnExit();
        // Turns backslashes into slashes so that a Windows path can sit in the program's string
        // literal without escapes.
        String path = file.getPath().replace('\\', '/');
        // The file ends up with the lines first, second and third. read(f, 4) prints firs and the
        // first readln prints t. NULL comes before third because it is printed right after third
        // is read, and the next readln returns null and ends the loop.
        assertEquals("firs\nt\nsecond\nNULL\nthird\n", run("function main() { f = open(\"" + path + "\", \"w\"); write(f, \"first\"); write(f, \"second\"); close(f);\n"
                        + "f = open(\"" + path + "\", \"a\"); write(f, \"third\"); close(f);\n"
                        + "f = open(\"" + path + "\", \"r\"); print(read(f, 4)); l = readln(f); while (l != null) { print(l); l = readln(f); if (l == \"third\") { print(null); } } close(f); }"));
        assertTrue(error("function main() { open(\"" + path + ".missing\", \"r\"); }").contains("No such file"));
    }

    @Test
    public void readsStandardInput() {
        // The second argument of run is standard input: read(null, 2) takes tw, the next readln
        // gets o, and readln at the end of input prints NULL.
        assertEquals("one\ntw\no\nNULL\n", run("function main() { print(readln()); print(read(null, 2)); print(readln()); print(readln()); }", "one\ntwo\n"));
    }

    @Test
    public void computesSinCosAndTan() {
        assertEquals("0.0\n1.0\n1.5574077246549023\n0.479425538604203\n", run("function main() { print(sin(0)); print(cos(0)); print(tan(1)); print(sin(0.5)); }"));
        // A wrong operand type gives the operation name and the value in the message.
        assertEquals("Type error: operation \"sin\" not defined for a", error("function main() { sin(\"a\"); }"));
    }

    @Test
    public void convertsValues() {
        assertEquals("2\n6\n-3\n43\n2\n3.5\n3x\ntrue\nfalse\n", run("function main() { print(toInt(2.7)); print(toInt(5) + 1); print(toInt(-3.9)); print(to(\"42\", \"long\") + 1); "
                        + "print(to(2.9, \"long\")); print(to(\"3.5\", \"decimal\")); print(to(3, \"string\") + \"x\"); print(to(\"true\", \"boolean\")); print(to(1 == 2, \"boolean\")); }"));
        assertEquals("Unknown type: list", error("function main() { to(1, \"list\"); }"));
        assertEquals("Type error: operation \"to\" not defined for x, long", error("function main() { to(\"x\", \"long\"); }"));
    }

    @Test
    public void sleepsForMilliseconds() {
        long start = System.nanoTime();
        // sleep returns its argument, and the elapsed time only sets a lower bound.
        assertEquals("200\n", run("function main() { print(sleep(200)); }"));
        assertTrue(System.nanoTime() - start >= 200_000_000L);
    }
}
