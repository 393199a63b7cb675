/*
 * Writes the text plus the platform line separator to any Writer, such as one made by open with
 * "w" or "a". The result is the text's own length, so "abc" yields 3 even though 4 or 5 characters
 * are written.
 */
package com.github.brisator.nmsl.builtins.io;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes the text as a line, and evaluates to the number of characters of the text.
 */
@NodeInfo(shortName = "write")
public abstract class SLWriteBuiltin extends SLBuiltinNode {

    @Specialization
    @TruffleBoundary
    public long write(Writer out, String text, @CachedContext(SLLanguage.class) SLContext context) {
        try {
            out.write(text + System.lineSeparator());
        } catch (IOException e) {
            // An I/O failure becomes a language error with its message.
            throw new SLException(e.getMessage(), this);
        }
        return text.length();
    }
}
