/*
 * Subtraction for the "-" operator: two longs subtract exactly, two big numbers subtract as
 * decimals, and any other pair of operands is a type error.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLBinaryNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

@NodeInfo(shortName = "-")
public abstract class SLSubNode extends SLBinaryNode {

    /**
     * On overflow Math.subtractExact throws, and rewriteOn drops this specialization from the node
     * for good, e.g. Long.MIN_VALUE - 1.
     */
    @Specialization(rewriteOn = ArithmeticException.class)
    protected long subtract(long left, long right) {
        return Math.subtractExact(left, right);
    }

    @Specialization
    @TruffleBoundary
    protected SLBigNumber subtract(SLBigNumber left, SLBigNumber right) {
        return new SLBigNumber(left.getValue().subtract(right.getValue()));
    }

    @Fallback
    protected Object typeError(Object left, Object right) {
        throw SLException.typeError(this, left, right);
    }
}
