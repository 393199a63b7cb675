/*
 * Converts any interop number to an int: a value that fits is taken exactly, and any other goes
 * through double and a Java narrowing cast. So 3.9 gives 3, -3.9 gives -3, and values beyond the
 * int range clamp to its bounds.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLException;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * A number as an int, its fraction dropped.
 */
@NodeInfo(shortName = "toInt")
public abstract class SLToIntNode extends SLBuiltinNode {

    @Specialization(limit = "3")
    public int toInt(Object value, @CachedLibrary("value") InteropLibrary numbers) {
        try {
            return numbers.fitsInInt(value) ? numbers.asInt(value) : (int) numbers.asDouble(value);
        } catch (UnsupportedMessageException e) {
            throw SLException.typeError(this, value);
        }
    }
}
