/*
 * Checks how programs build objects with new, read and write members by dot or by string key, list
 * and remove members, and treat member lists, Java arrays and strings as indexable sequences. Most
 * tests go through the run and error helpers of the base class, comparing printed text with one
 * line per print, or the exact message the program stops with. The last test instead evaluates in
 * its own context and inspects the returned values through the polyglot Value interface.
 */
package com.github.brisator.nmsl;

import org.graalvm.polyglot.Context;
import org.graalvm.polyglot.Source;
import org.graalvm.polyglot.Value;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ObjectListStringTest extends NmslTestBase {

    @Test
    public void writesReadsAndRemovesMembersOfObjects() {
        // Members print in insertion order, and writing an existing member (a) keeps its place;
        // reading a removed member yields NULL rather than an error.
        assertEquals("[]\n3\n2\n[a, b, c]\n[a, c]\nNULL\n", run("function main() { o = new(); print(members(o)); o.a = 1; o[\"b\"] = 2; k = \"c\"; o[k] = 3; "
                        + "print(o[\"c\"]); o.a = 2; print(o.a); print(members(o)); remove(o, \"b\"); print(members(o)); print(o.b); }"));
    }

    @Test
    public void instantiatesAnObjectAsACopy() {
        // new(o) copies o's members, so adding y to the copy leaves the original with only x.
        assertEquals("1\n[x, y]\n[x]\n", run("function main() { o = new(); o.x = 1; c = new(o); c.y = 2; print(c.x); print(members(c)); print(members(o)); }"));
        assertEquals("Type error: operation \"new\" not defined for NULL", error("function main() { new(null); }"));
    }

    @Test
    public void changesAndSlicesLists() {
        // insert(l, i, v) puts v before index i, so inserting 9 at 2 in [0, 1, 2, 3] gives [0, 1,
        // 9, 2, 3]; slice takes begin inclusive and end exclusive, so slice(l, 1, 3) on [0, 1, 7,
        // 2, 3] gives [1, 7].
        assertEquals("[1, 2, 3]\n[0, 1, 9, 2, 3]\n9\n[0, 1, 7, 2, 3]\n[1, 7]\n[0, 7, 2, 3]\n", run("function main() { l = members(new()); append(l, 1); append(l, 2); append(l, 3); print(l); "
                        + "insert(l, 0, 0); insert(l, 2, 9); print(l); print(l[2]); l[2] = 7; print(l); print(slice(l, 1, 3)); remove(l, 1); print(l); }"));
    }

    @Test
    public void turnsAJavaArrayIntoAList() {
        // The array from toArray becomes a list whose elements keep their types, so l[0] + 1 is
        // the number 2 rather than a concatenated string.
        assertEquals("[1, x]\n2\n", run("function main() { a = import(\"java.util.ArrayList\")(); a.add(1); a.add(\"x\"); l = new(a.toArray()); print(l); print(l[0] + 1); }"));
    }

    @Test
    public void reportsIndexesOutOfRange() {
        assertEquals("Index out of range: Index: 2, Size: 0", error("function main() { l = members(new()); print(l[2]); }"));
        assertEquals("Index out of range: Index: 3, Size: 0", error("function main() { insert(members(new()), 3, 1); }"));
        assertEquals("Index out of range: begin 1, end 9, length 3", error("function main() { print(slice(\"abc\", 1, 9)); }"));
        // Indexing a number is reported as the member-read operation "." with both operands
        // listed.
        assertEquals("Type error: operation \".\" not defined for 5, 0", error("function main() { x = 5; print(x[0]); }"));
    }

    @Test
    public void readsCharactersAndSlicesOfStrings() {
        assertEquals("e\nell\n", run("function main() { s = \"hello\"; print(s[1]); print(slice(s, 1, 4)); }"));
    }

    @Test
    public void showsObjectsAndDecimalsToJava() {
        // A separate context is used because this test needs the returned Value rather than
        // printed text.
        try (Context context = Context.create(SLLanguage.ID)) {
            Value object = context.eval(Source.create(SLLanguage.ID, "function main() { o = new(); o.a = 1; o.b = \"x\"; return o; }"));
            assertEquals("[a, b]", object.getMemberKeys().toString());
            assertEquals(1, object.getMember("a").asLong());
            assertEquals("x", object.getMember("b").asString());
            Value whole = context.eval(Source.create(SLLanguage.ID, "function main() { return 1.5 + 2.5; }"));
            // A decimal result with no fractional part, 1.5 + 2.5 = 4, fits in a long and reads
            // back as 4.
            assertTrue(whole.fitsInLong());
            assertEquals(4, whole.asLong());
            Value decimal = context.eval(Source.create(SLLanguage.ID, "function main() { return 1.25; }"));
            assertFalse(decimal.fitsInLong());
            assertEquals(1.25, decimal.asDouble(), 0);
        }
    }
}
