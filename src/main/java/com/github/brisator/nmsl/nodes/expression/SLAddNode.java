/*
 * Adds two values through specializations tried in order: exact long addition, decimal addition,
 * string joining when either operand is a string, and otherwise a type error.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLBinaryNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * Adds numbers, a long overflowing into a decimal, and joins a string with any value.
 */
@NodeInfo(shortName = "+")
public abstract class SLAddNode extends SLBinaryNode {

    /**
     * On overflow addExact throws, and the node rewrites away from this case so the longs are cast
     * to decimals: Long.MAX_VALUE + 1 gives 9223372036854775808 as a decimal.
     */
    @Specialization(rewriteOn = ArithmeticException.class)
    protected long add(long left, long right) {
        return Math.addExact(left, right);
    }

    @Specialization
    @TruffleBoundary
    protected SLBigNumber add(SLBigNumber left, SLBigNumber right) {
        return new SLBigNumber(left.getValue().add(right.getValue()));
    }

    @Specialization(guards = "isString(left, right)")
    @TruffleBoundary
    protected String join(Object left, Object right) {
        // Either side may be the string, so 1 + "a" gives "1a" and "a" + 1 gives "a1".
        return left + String.valueOf(right);
    }

    protected static boolean isString(Object left, Object right) {
        return left instanceof String || right instanceof String;
    }

    @Fallback
    protected Object typeError(Object left, Object right) {
        throw SLException.typeError(this, left, right);
    }
}
