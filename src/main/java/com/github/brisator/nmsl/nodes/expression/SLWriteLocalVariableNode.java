/*
 * A node that runs its value expression first, then stores the result in its fixed slot of the
 * current frame.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.frame.FrameSlot;
import com.oracle.truffle.api.frame.VirtualFrame;

/**
 * Assigns a local variable and evaluates to the value.
 */
public final class SLWriteLocalVariableNode extends SLExpressionNode {

    private final FrameSlot slot;
    @Child
    private SLExpressionNode valueNode;

    public SLWriteLocalVariableNode(FrameSlot slot, SLExpressionNode valueNode) {
        this.slot = slot;
        this.valueNode = valueNode;
    }

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        Object value = valueNode.executeGeneric(frame);
        // The value is stored boxed as an Object, whatever its runtime type.
        frame.setObject(slot, value);
        return value;
    }
}
