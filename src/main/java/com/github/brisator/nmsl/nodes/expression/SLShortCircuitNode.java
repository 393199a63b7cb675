/*
 * Evaluates && when or is false and || when it is true, and accepts only boolean operands.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.UnexpectedResultException;

/**
 * && and ||: the right operand runs only when the left one does not decide.
 */
public final class SLShortCircuitNode extends SLExpressionNode {

    @Child
    private SLExpressionNode left;
    @Child
    private SLExpressionNode right;
    private final boolean or;

    public SLShortCircuitNode(SLExpressionNode left, SLExpressionNode right, boolean or) {
        this.left = left;
        this.right = right;
        this.or = or;
    }

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        return executeBoolean(frame);
    }

    @Override
    public boolean executeBoolean(VirtualFrame frame) {
        // If the left value equals or (true for ||, false for &&), that value decides, so true ||
        // x gives true without running x; otherwise the right operand's value is the result.
        return operand(left, frame) == or ? or : operand(right, frame);
    }

    private boolean operand(SLExpressionNode node, VirtualFrame frame) {
        try {
            return node.executeBoolean(frame);
        } catch (UnexpectedResultException e) {
            // The error names the operator along with the value that was not a boolean.
            throw SLException.typeError(this, or ? "||" : "&&", e.getResult());
        }
    }
}
