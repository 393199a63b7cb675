/*
 * Compares two values for equality: longs, decimals and booleans by value, strings by their
 * characters, and any other pair by identity.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLBinaryNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * Numbers are equal by value, strings by their characters, anything else only to itself.
 */
@NodeInfo(shortName = "==")
public abstract class SLEqualNode extends SLBinaryNode {

    @Specialization
    protected boolean equal(long left, long right) {
        return left == right;
    }

    @Specialization
    protected boolean equal(SLBigNumber left, SLBigNumber right) {
        // A long compared with a decimal also reaches this case, because the type system casts the
        // long to a decimal first.
        return left.compareTo(right) == 0;
    }

    @Specialization
    protected boolean equal(boolean left, boolean right) {
        return left == right;
    }

    @Specialization
    @TruffleBoundary
    protected boolean equal(String left, String right) {
        return left.equals(right);
    }

    @Fallback
    protected boolean equal(Object left, Object right) {
        // Mixed kinds, such as a long and a string, fall here and are equal only when both are the
        // very same object.
        return left == right;
    }
}
