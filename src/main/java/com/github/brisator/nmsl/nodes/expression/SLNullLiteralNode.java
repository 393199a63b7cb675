/*
 * Evaluates to the shared SLNull.SINGLETON every time; the node has no children and keeps no
 * state.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLNull;
import com.oracle.truffle.api.dsl.Specialization;

public abstract class SLNullLiteralNode extends SLExpressionNode {
    @Specialization
    public Object createNull(){
        return SLNull.SINGLETON;
    }
}
