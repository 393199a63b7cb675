/*
 * Tests left <= right for two longs or two decimals, casting a long to a decimal when it meets a
 * decimal; any other pair is a type error.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLBinaryNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

@NodeInfo(shortName = "<=")
public abstract class SLLessOrEqualNode extends SLBinaryNode {

    @Specialization
    protected boolean lessOrEqual(long left, long right) {
        return left <= right;
    }

    @Specialization
    protected boolean lessOrEqual(SLBigNumber left, SLBigNumber right) {
        // A compareTo result of zero or below means less or equal.
        return left.compareTo(right) <= 0;
    }

    @Fallback
    protected Object typeError(Object left, Object right) {
        throw SLException.typeError(this, left, right);
    }
}
