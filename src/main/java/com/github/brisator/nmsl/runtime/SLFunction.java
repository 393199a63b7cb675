package com.github.brisator.nmsl.runtime;

import com.github.brisator.nmsl.nodes.SLRootNode;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.RootCallTarget;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.nodes.IndirectCallNode;

import java.util.Arrays;

/**
 * A function of the program, a builtin or a lambda. It is handed out by name before its
 * definition is parsed, and gets its call target when it is. A lambda also carries the context
 * object of the variables it reads from the functions around it.
 */
@ExportLibrary(InteropLibrary.class)
public final class SLFunction implements TruffleObject {

    private final String name;
    private RootCallTarget callTarget;
    private Object ctx;

    SLFunction(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    void setCallTarget(RootCallTarget callTarget) {
        this.callTarget = callTarget;
    }

    public void setCtx(Object ctx) {
        this.ctx = ctx;
    }

    @Override
    public String toString() {
        return name;
    }

    @ExportMessage
    boolean isExecutable() {
        return true;
    }

    @ExportMessage
    Object execute(Object[] arguments) throws ArityException, UnsupportedMessageException {
        return call(IndirectCallNode.getUncached(), arguments);
    }

    /**
     * Calls the function, a lambda with its context after the arguments. A function that was
     * never defined is unsupported, and one given another number of arguments than it declares is
     * an arity error; a builtin takes the arguments it is given.
     */
    @TruffleBoundary
    public Object call(IndirectCallNode callNode, Object[] arguments) throws ArityException, UnsupportedMessageException {
        if (callTarget == null) {
            throw UnsupportedMessageException.create();
        }
        int arity = ((SLRootNode) callTarget.getRootNode()).getArity();
        if (arity >= 0 && arguments.length != arity) {
            throw ArityException.create(arity, arguments.length);
        }
        Object[] args = arguments;
        if (ctx != null) {
            args = Arrays.copyOf(arguments, arguments.length + 1);
            args[arguments.length] = ctx;
        }
        return callNode.call(callTarget, args);
    }
}
