package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.dsl.GenerateNodeFactory;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.frame.VirtualFrame;

/**
 * A builtin function: the body of its root node, with a child that reads each argument.
 */
@NodeChild(value = "arguments", type = SLExpressionNode[].class)
@GenerateNodeFactory
public abstract class SLBuiltinNode extends SLExpressionNode {

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        return execute(frame);
    }

    protected abstract Object execute(VirtualFrame frame);
}
