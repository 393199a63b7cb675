package com.github.brisator.nmsl.runtime;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.RootCallTarget;

import java.util.HashMap;
import java.util.Map;

/**
 * The functions of a context by name: builtins, the program's functions and its lambdas.
 */
public final class SLFunctionRegistry {

    private final Map<String, SLFunction> functions = new HashMap<>();

    /**
     * With createIfNotPresent, a name not defined yet gets a function that its definition fills
     * in later, so a function may call one defined after it.
     */
    @TruffleBoundary
    public SLFunction lookup(String name, boolean createIfNotPresent) {
        SLFunction result = functions.get(name);
        if (result == null && createIfNotPresent) {
            result = new SLFunction(name);
            functions.put(name, result);
        }
        return result;
    }

    public SLFunction register(String name, RootCallTarget callTarget) {
        SLFunction function = lookup(name, true);
        function.setCallTarget(callTarget);
        return function;
    }

    /** Each call gives a new function, so a lambda made before keeps its own context. */
    public SLFunction registerLambda(String name, RootCallTarget callTarget, Object ctx) {
        SLFunction function = new SLFunction(name);
        function.setCallTarget(callTarget);
        function.setCtx(ctx);
        functions.put(name, function);
        return function;
    }
}
