package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.github.brisator.nmsl.runtime.SLFunction;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.RootCallTarget;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * The literal for a function value. Without a context node it looks up the named function in the
 * function registry; with a context node it registers a lambda bound to the evaluated context.
 *
 * @see SLFunction
 */
@NodeInfo(shortName = "fn")
public final class SLFunctionLiteralNode extends SLExpressionNode {
    private final String functionName;
    @CompilerDirectives.CompilationFinal
    private SLFunction cachedFunction;
    private final TruffleLanguage.ContextReference<SLContext> reference;
    @Child
    private SLExpressionNode context;
    private final RootCallTarget callTarget;

    /**
     * Name-only form. It has no context and no call target, so execution looks the name up in the
     * registry.
     */
    public SLFunctionLiteralNode(SLLanguage language, String functionName) {
        this.functionName = functionName;
        this.reference = language.getContextReference();
        this.callTarget = null;
        this.context = null;
    }

    /**
     * Lambda form. Each execution evaluates the context and registers a new function bound to it.
     */
    public SLFunctionLiteralNode(SLLanguage language, String functionName, RootCallTarget callTarget, SLExpressionNode context) {
        this.functionName = functionName;
        this.reference = language.getContextReference();
        this.context = context;
        this.callTarget = callTarget;
    }

    public String getFunctionName() {
        return functionName;
    }

    @Override
    public SLFunction executeGeneric(VirtualFrame frame) {
        // Resolved once into a compilation-final field. Later executions reuse the same
        // SLFunction, except that a lambda gets a new one for each context.
        if (cachedFunction == null) {
            /* We are about to change an @CompilationFinal field. */
            CompilerDirectives.transferToInterpreterAndInvalidate();
            if (context == null) {
                cachedFunction = reference.get().getFunctionRegistry().lookup(functionName, true);
            } else {
                // On this path the context is evaluated only on the first execution.
                Object ctx = context.executeGeneric(frame);
                cachedFunction = reference.get().getFunctionRegistry().registerLambda(functionName, callTarget, ctx);
            }
        } else if (cachedFunction.getName().startsWith("@") && context != null) {
            Object ctx = context.executeGeneric(frame);
            return reference.get().getFunctionRegistry().registerLambda(functionName, callTarget, ctx);
        }
        return cachedFunction;
    }

}
