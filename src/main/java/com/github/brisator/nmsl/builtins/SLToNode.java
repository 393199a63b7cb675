/*
 * Dispatches on the target type name, using the interop library for long and boolean and the
 * value's string form for decimal and string. Interop refusals and number-parse failures both
 * surface as a type error listing the value and the type name.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.math.BigDecimal;

/**
 * A value converted to one of the language's types: "long" (a number without its fraction, or a
 * string's digits), "decimal", "string" or "boolean".
 */
@NodeInfo(shortName = "to")
public abstract class SLToNode extends SLBuiltinNode {

    @Specialization(limit = "3")
    @TruffleBoundary
    public Object to(Object value, String type, @CachedLibrary("value") InteropLibrary values) {
        try {
            switch (type) {
                case "long":
                    // A string is parsed whole, so "42" gives 42 and "4.2" fails; a number that
                    // fits stays exact, and any other is cut through double, so 2.7 gives 2.
                    return values.isString(value) ? Long.parseLong(values.asString(value))
                                    : values.fitsInLong(value) ? values.asLong(value) : (long) values.asDouble(value);
                case "decimal":
                    return new SLBigNumber(new BigDecimal(String.valueOf(value)));
                case "string":
                    return String.valueOf(value);
                case "boolean":
                    // Non-boolean values must be strings; Boolean.parseBoolean ignores case, so
                    // "TRUE" gives true and any other text gives false.
                    return values.isBoolean(value) ? values.asBoolean(value) : Boolean.parseBoolean(values.asString(value));
                default:
                    // Not caught below, because SLException is outside the catch list.
                    throw new SLException("Unknown type: " + type, this);
            }
        } catch (UnsupportedMessageException | NumberFormatException e) {
            throw SLException.typeError(this, value, type);
        }
    }
}
