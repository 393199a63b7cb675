/*
 * Computes the sine through the interop library: the argument is read as a double, Math.sin is
 * applied, and the result is wrapped as a decimal via BigDecimal.valueOf. So 1 gives
 * 0.8414709848078965 and 0 gives 0.0.
 */
package com.github.brisator.nmsl.builtins.math;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.math.BigDecimal;

/**
 * The sin of a number of radians, as a decimal.
 */
@NodeInfo(shortName = "sin")
public abstract class SLSinBuiltin extends SLBuiltinNode {

    @Specialization(limit = "3")
    public SLBigNumber sin(Object value, @CachedLibrary("value") InteropLibrary lib) {
        try {
            return new SLBigNumber(BigDecimal.valueOf(Math.sin(lib.asDouble(value))));
        } catch (UnsupportedMessageException e) {
            // A value the library cannot read as a double, such as a string, becomes a type error.
            throw SLException.typeError(this, value);
        }
    }
}
