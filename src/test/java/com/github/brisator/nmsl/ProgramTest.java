/*
 * Runs whole programs through the base class helpers to check function calls, arithmetic,
 * comparison, logical operators, control flow and error messages of the language. Each program
 * must define main, and other functions may be declared before or after it. Results are compared
 * as printed text joined by newlines, and failures by the exact message text.
 */
package com.github.brisator.nmsl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class ProgramTest extends NmslTestBase {

    @Test
    public void runsFunctionsWithRecursionLocalsAndArguments() {
        // The local n in main keeps its value 5 after fact(n) runs, because fact's n is its own
        // parameter.
        assertEquals("120\n55\ntrue\nab\nNULL\n", run("function main() { n = 5; print(fact(n)); print(fib(10)); print(n < 6); print(join(\"a\", \"b\")); print(null); }\n"
                        + "function fact(n) { if (n <= 1) { return 1; } return n * fact(n - 1); }\n"
                        + "function fib(n) { if (n < 2) { return n; } return fib(n - 1) + fib(n - 2); }\n"
                        + "function join(a, b) { r = a + b; return r; }"));
    }

    @Test
    public void computesWithIntegersDecimalsAndLargeNumbers() {
        // Integer overflow widens instead of wrapping: 9223372036854775807 + 1 prints
        // 9223372036854775808, and subtracting 2 from the negated maximum goes one below the long
        // minimum. 7 / 2 truncates to 3 while 7.0 / 2 gives 3.5, and + with a string on either
        // side concatenates.
        assertEquals("3.5\n9223372036854775808\n3\n3.5\n-9223372036854775809\n1.25\n-3\na1\n3.5a\n", run("function main() { print(1.5 + 2); print(9223372036854775807 + 1); "
                        + "print(7 / 2); print(7.0 / 2); print(0 - 9223372036854775807 - 2); print(0.5 * 2.5); print(-(1 + 2)); print(\"a\" + 1); print(3.5 + \"a\"); }"));
    }

    @Test
    public void comparesNumbersStringsAndObjects() {
        // 2 == 2.0 holds across integer and decimal, and objects compare by identity, so o ==
        // new() is false.
        assertEquals("true\ntrue\nfalse\ntrue\ntrue\nfalse\ntrue\ntrue\nfalse\n", run("function main() { print(2 == 2.0); print(2 < 2.5); print(3 <= 2); print(3 > 2); print(2 >= 2); "
                        + "print(\"a\" == \"b\"); print(\"a\" != \"b\"); o = new(); print(o == o); print(o == new()); }"));
    }

    @Test
    public void shortCircuitsLogicalOperators() {
        // right prints only when evaluated, so the single "right" line shows that || stops at a
        // true left side and && at a false one; only the third expression calls it.
        assertEquals("true\nfalse\nright\ntrue\n", run("function right() { print(\"right\"); return 1 == 1; }\n"
                        + "function main() { print(1 == 1 || right()); print(1 == 2 && right()); print(!(1 == 2) && right()); }"));
    }

    @Test
    public void runsIfWhileBreakContinueAndReturnFromLoop() {
        // Integer division makes i / 2 * 2 equal i only for even i, so evens continue; at i = 5
        // break leaves the loop, so only 1 and 3 print and i stays 5 for the final if. find
        // returns from inside a loop whose condition never fails.
        assertEquals("odd 1\nodd 3\n5\nbig\n", run("function find() { i = 0; while (1 == 1) { i = i + 1; if (i == 5) { return i; } } }\n"
                        + "function main() { i = 0; while (i < 10) { i = i + 1; if (i / 2 * 2 == i) { continue; } if (i > 4) { break; } print(\"odd \" + i); }\n"
                        + "print(find()); if (i > 3) { print(\"big\"); } else { print(\"small\"); } }"));
    }

    @Test
    public void reportsSyntaxErrorsWithTheirPosition() {
        // Line and column count from 1; column 15 of the second line is the ';' where parsing
        // failed.
        assertEquals("Syntax error at line 2, column 15: no viable alternative at input 'print(1+;'", error("function main() {\n    print(1 + ; }"));
        assertEquals("Syntax error at line 1, column 19: cannot assign to f()", error("function main() { f() = 1; }"));
        assertEquals("No function main defined", error("function f() { }"));
    }

    @Test
    public void reportsErrorsOfTheProgramByTheirOperation() {
        assertEquals("Undefined function: nothing", error("function main() { nothing(1); }"));
        // Calling with the wrong number of arguments is reported the same way as an undefined
        // function.
        assertEquals("Undefined function: f", error("function f(a) { } function main() { f(1, 2); }"));
        assertEquals("Type error: operation \"+\" not defined for true, an object", error("function main() { print((1 == 1) + new()); }"));
        assertEquals("Type error: operation \"<\" not defined for a, 1", error("function main() { print(\"a\" < 1); }"));
        // Operands of && and conditions of if must be booleans; the number 1 is not taken as true.
        assertEquals("Type error: operation \"&&\" not defined for 1", error("function main() { print(1 && 1 == 1); }"));
        assertEquals("Type error: operation \"if\" not defined for 1", error("function main() { if (1) { } }"));
    }
}
