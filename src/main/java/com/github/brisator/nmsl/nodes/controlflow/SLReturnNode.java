/*
 * Ends the function by throwing an exception that holds the value of the expression, and the
 * function body node evaluates to that value.
 */
package com.github.brisator.nmsl.nodes.controlflow;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.SLStatementNode;
import com.github.brisator.nmsl.runtime.SLNull;
import com.oracle.truffle.api.frame.VirtualFrame;

/**
 * Leaves the function with the value, or with null when there is none.
 */
public final class SLReturnNode extends SLStatementNode {

    @Child
    private SLExpressionNode valueNode;

    public SLReturnNode(SLExpressionNode valueNode) {
        this.valueNode = valueNode;
    }

    @Override
    public void executeVoid(VirtualFrame frame) {
        // A return without an expression yields the language's null singleton, not Java null.
        throw new SLReturnException(valueNode == null ? SLNull.SINGLETON : valueNode.executeGeneric(frame));
    }
}
