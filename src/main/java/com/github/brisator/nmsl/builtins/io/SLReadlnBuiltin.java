/*
 * Reads one line from the BufferedReader passed in, or from the context's input when the argument
 * is null, and returns the line as a String or SLNull when nothing was read.
 */
package com.github.brisator.nmsl.builtins.io;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.github.brisator.nmsl.runtime.SLNull;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Read a single line from the standard input, or from the given reader.
 */
@NodeInfo(shortName = "readln")
public abstract class SLReadlnBuiltin extends SLBuiltinNode {

    /**
     * A non-null argument that is not a BufferedReader reads nothing, leaving result null so that
     * SLNull is returned.
     */
    @Specialization
    public Object readln(Object fh, @CachedContext(SLLanguage.class) SLContext context) {
        Object result = null;
        if (fh != null) {
            if (fh instanceof BufferedReader) {
                result = doRead((BufferedReader) fh);
            }
        } else {
            result = doRead(context.getInput());
        }
        // readLine gives null at end of stream, and that case is reported to the program as
        // SLNull.
        if(result == null) {
            result = SLNull.SINGLETON;
        }
        return result;
    }

    /**
     * Marked as a boundary so the reader call is not inlined into compiled code; an IOException
     * becomes an SLException that carries its message and this node.
     */
    @CompilerDirectives.TruffleBoundary
    private String doRead(BufferedReader in){
        try {
            return in.readLine();
        }catch(IOException ex){
            throw new SLException(ex.getMessage(),this);
        }
    }
}
