/*
 * Builds the error for calling a name without a function; the name can be any object and is joined
 * by its string form, so a class gives Undefined function: class java.lang.StringBuilder.
 */
package com.github.brisator.nmsl.runtime;

import com.github.brisator.nmsl.SLException;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.nodes.Node;

public final class SLUndefinedNameException extends SLException {

    private static final long serialVersionUID = 1232542932427469121L;

    private SLUndefinedNameException(String message, Node location) {
        super(message, location);
    }

    @TruffleBoundary
    public static SLUndefinedNameException undefinedFunction(Node location, Object name) {
        return new SLUndefinedNameException("Undefined function: " + name, location);
    }
}
