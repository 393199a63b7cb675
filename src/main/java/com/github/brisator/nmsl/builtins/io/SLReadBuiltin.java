/*
 * Reads once from either the context's input or a BufferedReader made by open. The count sizes a
 * char buffer, and a single read fills part or all of it. The characters actually read become a
 * string, or null once the reader is exhausted.
 */
package com.github.brisator.nmsl.builtins.io;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.github.brisator.nmsl.runtime.SLContext;
import com.github.brisator.nmsl.runtime.SLNull;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Reads up to the given number of characters from the reader, or from the standard input for
 * null; null at the end.
 */
@NodeInfo(shortName = "read")
public abstract class SLReadBuiltin extends SLBuiltinNode {

    @Specialization
    @TruffleBoundary
    public Object read(Object fh, long count, @CachedContext(SLLanguage.class) SLContext context,
                    @Cached("context.getAllocationReporter()") AllocationReporter reporter) {
        // Both Java null and the language's null select the standard input.
        boolean input = fh == null || fh == SLNull.SINGLETON;
        if (!input && !(fh instanceof BufferedReader)) {
            // Any other handle, such as a writer, is a type error listing the handle and the
            // count.
            throw SLException.typeError(this, fh, count);
        }
        BufferedReader in = input ? context.getInput() : (BufferedReader) fh;
        char[] buffer = new char[(int) count];
        try {
            // One read may return fewer than count characters, so whole-file reading must loop
            // until null; a count of 0 gives the empty string.
            int length = in.read(buffer);
            return length < 0 ? SLNull.SINGLETON : new String(buffer, 0, length);
        } catch (IOException e) {
            throw new SLException(e.getMessage(), this);
        }
    }

    @Specialization
    public Object read(Object fh, SLBigNumber count, @CachedContext(SLLanguage.class) SLContext context,
                    @Cached("context.getAllocationReporter()") AllocationReporter reporter) {
        // A decimal count is truncated to a long first, so 2.9 reads at most 2 characters.
        return read(fh, count.getValue().longValue(), context, reporter);
    }
}
