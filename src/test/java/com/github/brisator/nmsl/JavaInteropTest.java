/*
 * Checks calls from programs into Java. import gives a class that is called to construct an
 * object, a member either reads a field or names a method, and an object can implement a Java
 * interface. The error cases compare the exact messages.
 */
package com.github.brisator.nmsl;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class JavaInteropTest extends NmslTestBase {

    @Test
    public void constructsObjectsCallsMethodsAndUsesFields() {
        // The builder holds abc5, four characters, so length() + 1 prints 5.
        assertEquals("abc5\n5\n1\n[1, x]\n2\n7\n", run("function main() { SB = import(\"java.lang.StringBuilder\"); sb = SB(\"ab\"); sb.append(\"c\").append(5); "
                        + "print(sb.toString()); print(sb.length() + 1); l = import(\"java.util.ArrayList\")(); l.add(1); l.add(\"x\"); print(l.indexOf(\"x\")); print(l);\n"
                        + "p = import(\"java.awt.Point\")(1, 2); print(p.y); p.x = 7; print(p.x); }"));
    }

    @Test
    public void callsStaticMethodsAndReadsStaticFields() {
        // max(3, 7) picks max(long, long), which converts neither argument. sqrt has only a double
        // parameter, so the long 16 becomes a double and prints 4.0.
        assertEquals("7\n4.0\n2147483647\n", run("function main() { M = import(\"java.lang.Math\"); print(M.max(3, 7)); print(M.sqrt(16)); print(import(\"java.lang.Integer\").MAX_VALUE); }"));
    }

    @Test
    public void implementsJavaInterfacesWithObjects() {
        assertEquals("1 [a, b]\nboom\ntrue\n", run("function main() { o = new(); o.execute = lambda(self, params) { return self + \" \" + new(params); };\n"
                        + "C = import(\"com.github.brisator.nmsl.runtime.Callable\"); a = import(\"java.util.ArrayList\")(); a.add(\"a\"); a.add(\"b\");\n"
                        + "print(C(o).execute(1, a.toArray())); c = interface(o, \"com.github.brisator.nmsl.runtime.Callable\");\n"
                        + "print(import(\"com.github.brisator.nmsl.runtime.Test\")().execute(import(\"java.lang.RuntimeException\")(\"boom\"), a.toArray())); print(unInterface(c) == o); }"));
    }

    @Test
    public void reportsMissingClassesAndMethods() {
        assertEquals("Class not found: no.Such", error("function main() { import(\"no.Such\"); }"));
        // An unknown method name reaches the program as an undefined function.
        assertEquals("Undefined function: nope", error("function main() { import(\"java.lang.StringBuilder\")().nope(); }"));
        // No public StringBuilder constructor has three parameters, so the lookup fails.
        assertEquals("Undefined function: class java.lang.StringBuilder", error("function main() { import(\"java.lang.StringBuilder\")(1, 2, 3); }"));
        assertEquals("Type error: operation \"unInterface\" not defined for 1", error("function main() { unInterface(1); }"));
    }
}
