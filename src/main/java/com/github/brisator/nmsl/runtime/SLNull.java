/*
 * Provides the language's null as a single shared object that interop reports as null and that
 * prints as NULL.
 */
package com.github.brisator.nmsl.runtime;

import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;

@ExportLibrary(InteropLibrary.class)
public final class SLNull implements TruffleObject {

    public final static SLNull SINGLETON = new SLNull();
    /**
     * The private constructor makes SINGLETON the only instance.
     */
    private SLNull(){}
    @Override
    public String toString() {
        return "NULL";
    }
    @ExportMessage
    boolean isNull(){
        return true;
    }
}
