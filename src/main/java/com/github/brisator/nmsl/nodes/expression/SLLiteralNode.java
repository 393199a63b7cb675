/*
 * Evaluates to the same constant object on every execution, without reading the frame.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * A string or integer constant.
 */
@NodeInfo(shortName = "const")
public final class SLLiteralNode extends SLExpressionNode {

    /**
     * Set once at construction and never changed.
     */
    private final Object value;

    public SLLiteralNode(Object value) {
        this.value = value;
    }

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        return value;
    }
}
