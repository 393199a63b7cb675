/*
 * Sleeps for a decimal count of milliseconds. Only SLBigNumber arguments match, and the fraction
 * is dropped, so 1500.9 sleeps 1500 ms and evaluates to 1500.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * Pauses for the given number of milliseconds, and evaluates to it.
 */
@NodeInfo(shortName = "sleep")
public abstract class SLSleepBuiltin extends SLBuiltinNode {

    @Specialization
    @TruffleBoundary
    public long sleep(SLBigNumber value, @CachedContext(SLLanguage.class) SLContext context) {
        long millis = value.getValue().longValue();
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early but restores the thread's interrupt flag, and the
            // requested count is still returned.
            Thread.currentThread().interrupt();
        }
        return millis;
    }
}
