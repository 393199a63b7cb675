/*
 * Wraps a BigDecimal as an interop number so interop callers can test and convert it. The integer
 * fit checks share fitsIn, while the float and double checks only ask whether conversion stays
 * finite. Each conversion calls the matching fit check and throws UnsupportedMessageException when
 * it fails, so callers either ask first or handle the exception.
 */
package com.github.brisator.nmsl.runtime;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.math.BigDecimal;

/**
 * A decimal, or an integer too large for a long. It fits in an integer type when it is a whole
 * number in that type's range, and in a float or double when it is within their range (the digits
 * beyond their precision are rounded).
 */
@ExportLibrary(InteropLibrary.class)
public final class SLBigNumber implements TruffleObject, Comparable<SLBigNumber> {

    /**
     * Final, so every arithmetic result is a new instance.
     */
    private final BigDecimal value;

    public SLBigNumber(BigDecimal value) {
        this.value = value;
    }

    public BigDecimal getValue() {
        return value;
    }

    @Override
    @TruffleBoundary
    public int compareTo(SLBigNumber other) {
        // BigDecimal.compareTo ignores scale, so 1.0 and 1.00 compare equal.
        return value.compareTo(other.value);
    }

    @Override
    @TruffleBoundary
    public String toString() {
        // Plain form avoids exponent notation, e.g. 1E+3 prints as 1000.
        return value.toPlainString();
    }

    @TruffleBoundary
    private boolean fitsIn(long min, long max) {
        // Zero is accepted at once. Otherwise stripping trailing zeros leaves a scale of 0 or less
        // only for whole numbers, e.g. 12.00 becomes 12 (scale 0) and fits, while 12.5 keeps scale
        // 1 and fails. && binds tighter than ||, so the range checks apply only to non-zero
        // values.
        return value.signum() == 0 || value.stripTrailingZeros().scale() <= 0
                        && value.compareTo(BigDecimal.valueOf(min)) >= 0 && value.compareTo(BigDecimal.valueOf(max)) <= 0;
    }

    @ExportMessage
    boolean isNumber() {
        return true;
    }

    @ExportMessage
    boolean fitsInByte() {
        return fitsIn(Byte.MIN_VALUE, Byte.MAX_VALUE);
    }

    @ExportMessage
    boolean fitsInShort() {
        return fitsIn(Short.MIN_VALUE, Short.MAX_VALUE);
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInFloat() {
        // Only overflow to infinity fails; a tiny value still fits by rounding, e.g. 1E-50 becomes
        // 0.0f.
        return Float.isFinite(value.floatValue());
    }

    @ExportMessage
    boolean fitsInLong() {
        return fitsIn(Long.MIN_VALUE, Long.MAX_VALUE);
    }

    @ExportMessage
    boolean fitsInInt() {
        return fitsIn(Integer.MIN_VALUE, Integer.MAX_VALUE);
    }

    @ExportMessage
    @TruffleBoundary
    boolean fitsInDouble() {
        return Double.isFinite(value.doubleValue());
    }

    @ExportMessage
    @TruffleBoundary
    double asDouble() throws UnsupportedMessageException {
        if (fitsInDouble()) {
            return value.doubleValue();
        }
        throw UnsupportedMessageException.create();
    }

    @ExportMessage
    @TruffleBoundary
    long asLong() throws UnsupportedMessageException {
        if (fitsInLong()) {
            // Exact here, because fitsInLong already required a whole number in range.
            return value.longValue();
        }
        throw UnsupportedMessageException.create();
    }

    @ExportMessage
    @TruffleBoundary
    byte asByte() throws UnsupportedMessageException {
        if (fitsInByte()) {
            return value.byteValue();
        }
        throw UnsupportedMessageException.create();
    }

    @ExportMessage
    @TruffleBoundary
    int asInt() throws UnsupportedMessageException {
        if (fitsInInt()) {
            return value.intValue();
        }
        throw UnsupportedMessageException.create();
    }

    @ExportMessage
    @TruffleBoundary
    float asFloat() throws UnsupportedMessageException {
        if (fitsInFloat()) {
            return value.floatValue();
        }
        throw UnsupportedMessageException.create();
    }

    @ExportMessage
    @TruffleBoundary
    short asShort() throws UnsupportedMessageException {
        if (fitsInShort()) {
            return value.shortValue();
        }
        throw UnsupportedMessageException.create();
    }
}
