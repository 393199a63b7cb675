/*
 * The long, boolean and String specializations keep their argument's type in the result, so
 * callers need not take a generic value. The Object case takes every other value, and all four
 * share doPrint.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * Writes the value and a line break to the standard output, and evaluates to the value.
 */
@NodeInfo(shortName = "print")
public abstract class SLPrintBuiltin extends SLBuiltinNode {

    @Specialization
    public long print(long value, @CachedContext(SLLanguage.class) SLContext context) {
        doPrint(context, value);
        return value;
    }

    @Specialization
    public boolean print(boolean value, @CachedContext(SLLanguage.class) SLContext context) {
        doPrint(context, value);
        return value;
    }

    @Specialization
    public String print(String value, @CachedContext(SLLanguage.class) SLContext context) {
        doPrint(context, value);
        return value;
    }

    @Specialization
    public Object print(Object value, @CachedContext(SLLanguage.class) SLContext context) {
        doPrint(context, value);
        return value;
    }

    @TruffleBoundary
    private static void doPrint(SLContext context, Object value) {
        context.getOutput().println(value);
    }
}
