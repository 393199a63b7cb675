/*
 * Closes any Closeable, such as the reader or writer made by open, and evaluates to 0. An
 * IOException from closing becomes a language error carrying its message.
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

import java.io.Closeable;
import java.io.IOException;

@NodeInfo(shortName = "close")
public abstract class SLCloseBuiltin extends SLBuiltinNode {

    /**
     * Values that are not Closeable match no specialization.
     */
    @Specialization
    @TruffleBoundary
    public long close(Closeable fh, @CachedContext(SLLanguage.class) SLContext context) {
        try {
            fh.close();
        } catch (IOException e) {
            throw new SLException(e.getMessage(), this);
        }
        return 0;
    }
}
