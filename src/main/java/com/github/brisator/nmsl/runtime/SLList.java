package com.github.brisator.nmsl.runtime;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

import java.util.Collection;
import java.util.LinkedList;

/**
 * The list of an object's member names: a list of the language that is also an interop array, so
 * that the names of an object reach a Java caller too.
 */
@ExportLibrary(InteropLibrary.class)
public final class SLList extends LinkedList<Object> implements TruffleObject {

    private static final long serialVersionUID = 4116527226478301475L;

    @TruffleBoundary
    SLList(Collection<?> items) {
        super(items);
    }

    @ExportMessage
    boolean hasArrayElements() {
        return true;
    }

    @ExportMessage
    @TruffleBoundary
    long getArraySize() {
        return size();
    }

    @ExportMessage
    @TruffleBoundary
    boolean isArrayElementReadable(long index) {
        return index >= 0 && index < size();
    }

    @ExportMessage
    @TruffleBoundary
    Object readArrayElement(long index) throws InvalidArrayIndexException {
        if (!isArrayElementReadable(index)) {
            throw InvalidArrayIndexException.create(index);
        }
        return get((int) index);
    }
}
