/*
 * Reads a local variable's value from the frame slot given at construction, which must belong to
 * the descriptor of the frame this node runs in.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.frame.FrameSlot;
import com.oracle.truffle.api.frame.VirtualFrame;

public final class SLReadLocalVariableNode extends SLExpressionNode {

    private final FrameSlot slot;

    public SLReadLocalVariableNode(FrameSlot slot) {
        this.slot = slot;
    }

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        return frame.getValue(slot);
    }
}
