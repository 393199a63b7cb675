/*
 * Divides two longs exactly or two decimals, and reports any other pair of values as a type error.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLBinaryNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.math.MathContext;

/**
 * Divides longs to a long, rounding toward zero, and decimals to a decimal of 16 digits.
 */
@NodeInfo(shortName = "/")
public abstract class SLDivNode extends SLBinaryNode {

    @Specialization(rewriteOn = ArithmeticException.class)
    protected long divide(long left, long right) {
        // Long.MIN_VALUE / -1 would wrap back to Long.MIN_VALUE in Java, so it is turned into an
        // ArithmeticException that rewrites the node to the decimal case.
        if (left == Long.MIN_VALUE && right == -1) {
            throw new ArithmeticException();
        }
        // Java division truncates toward zero, so -7 / 2 gives -3.
        return left / right;
    }

    @Specialization
    @TruffleBoundary
    protected SLBigNumber divide(SLBigNumber left, SLBigNumber right) {
        // DECIMAL64 rounds the quotient to 16 significant digits, so 1 / 3 gives
        // 0.3333333333333333.
        return new SLBigNumber(left.getValue().divide(right.getValue(), MathContext.DECIMAL64));
    }

    @Fallback
    protected Object typeError(Object left, Object right) {
        throw SLException.typeError(this, left, right);
    }
}
