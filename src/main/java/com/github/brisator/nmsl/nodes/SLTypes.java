package com.github.brisator.nmsl.nodes;

import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.ImplicitCast;
import com.oracle.truffle.api.dsl.TypeSystem;

import java.math.BigDecimal;

/**
 * The types the nodes specialize on. An int (a list index from map, or toInt) is used as a long,
 * and a long as a decimal where one is needed.
 */
@TypeSystem({long.class, boolean.class})
public abstract class SLTypes {

    @ImplicitCast
    public static long castLong(int value) {
        return value;
    }

    @ImplicitCast
    @TruffleBoundary
    public static SLBigNumber castBigNumber(long value) {
        return new SLBigNumber(BigDecimal.valueOf(value));
    }
}
