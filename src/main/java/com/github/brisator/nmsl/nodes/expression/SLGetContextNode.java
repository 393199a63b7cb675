package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.instrumentation.AllocationReporter;

/**
 * A new context for the lambda of the name, written in a function: an object that gets the
 * function's variables the lambda reads.
 */
@NodeChild("funcNode")
public abstract class SLGetContextNode extends SLExpressionNode {

    @Specialization
    protected Object getContext(String func, @CachedContext(SLLanguage.class) SLContext context,
                    @Cached("context.getAllocationReporter()") AllocationReporter reporter) {
        return context.createObject(reporter);
    }
}
