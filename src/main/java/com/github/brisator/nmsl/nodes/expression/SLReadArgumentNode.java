package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.frame.VirtualFrame;

/**
 * An argument of the call. One the call does not pass is null: a builtin called without its
 * argument sees it missing.
 */
public final class SLReadArgumentNode extends SLExpressionNode {

    private final int index;

    public SLReadArgumentNode(int index) {
        this.index = index;
    }

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        Object[] args = frame.getArguments();
        return index < args.length ? args[index] : null;
    }
}
