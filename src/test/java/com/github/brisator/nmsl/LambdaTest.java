/*
 * Checks lambdas that read variables of the functions around them, and the list, object and Java
 * map helpers that call them. It also checks the errors when a lambda has the wrong arity or
 * returns a value a helper can't use.
 */
package com.github.brisator.nmsl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class LambdaTest extends NmslTestBase {

    @Test
    public void callsLambdasThatReadVariablesAroundThem() {
        // apply(add, 10) is 10 + 5 = 15, and outer(1)(0) is 1 + 10 + 0 + 100 = 111. Assigning n
        // inside m prints 7.
        assertEquals("15\n111\n7\n", run("function apply(f, v) { return f(v); }\n"
                        + "function main() { n = 5; add = lambda(x) { return x + n; }; print(apply(add, 10));\n"
                        + "k = 100; outer = lambda(x) { y = 10; return lambda(z) { return x + y + z + k; }; }; print(outer(1)(0));\n"
                        + "m = lambda() { n = 7; return n; }; print(m()); }"));
        // Each make call gives a lambda with its own n, so a() + b() is 3. The loop's two lambdas
        // print [0, 1], each keeping i as it was when the lambda was made.
        assertEquals("3\n[0, 1]\n", run("function make(n) { return lambda() { return n; }; }\n"
                        + "function main() { a = make(1); b = make(2); print(a() + b()); l = members(new()); i = 0;\n"
                        + "while (i < 2) { append(l, lambda() { return i; }); i = i + 1; } print(map(l, lambda(f, j) { return f(); })); }"));
    }

    @Test
    public void mapsListsObjectsAndJavaMaps() {
        // Lists pass the element and the index, objects the key and the value, and a Java map
        // passes the value first, so 5 + k gives 5k.
        assertEquals("[10, 21]\n[a=1, b=2]\n[5k]\n", run("function main() { l = members(new()); append(l, 1); append(l, 2); print(map(l, lambda(e, i) { return e * 10 + i; }));\n"
                        + "o = new(); o.a = 1; o.b = 2; print(map(o, lambda(k, v) { return k + \"=\" + v; }));\n"
                        + "m = import(\"java.util.Collections\").singletonMap(\"k\", 5); print(map(m, lambda(v, k) { return v + k; })); }"));
        assertEquals("Not supported type", error("function main() { map(1, lambda(e, i) { return e; }); }"));
    }

    @Test
    public void filtersVisitsAndSorts() {
        // sort returns [1, 2, 3] while l still prints [3, 1, 2], so the list itself is left in its
        // order; slice(l, 0, 2) visits 3 and 1.
        assertEquals("[3, 2]\n[b]\n3\n1\n[1, 2, 3]\n[3, 1, 2]\n", run("function main() { l = members(new()); append(l, 3); append(l, 1); append(l, 2);\n"
                        + "print(filter(l, lambda(e, i) { return e > 1; })); o = new(); o.a = 1; o.b = 2; print(members(filter(o, lambda(k, v) { return v > 1; })));\n"
                        + "forEach(slice(l, 0, 2), lambda(e, i) { print(e); }); print(sort(l, lambda(a, b) { return a - b; })); print(l); }"));
    }

    @Test
    public void reportsALambdaTakingTheWrongNumberOfArguments() {
        // map calls the callback with the element and the index, so a lambda with one parameter is
        // an arity error.
        assertEquals("Arity error - expected: 1 actual: 2", error("function main() { l = members(new()); append(l, 1); map(l, lambda(e) { return e; }); }"));
        // A comparator that returns a string instead of a number is a type error of sort.
        assertEquals("Type error: operation \"sort\" not defined for a", error("function main() { l = members(new()); append(l, 1); append(l, 2); sort(l, lambda(a, b) { return \"a\"; }); }"));
    }
}
