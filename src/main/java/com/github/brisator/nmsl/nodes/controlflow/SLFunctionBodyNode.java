package com.github.brisator.nmsl.nodes.controlflow;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.SLStatementNode;
import com.github.brisator.nmsl.runtime.SLNull;
import com.oracle.truffle.api.frame.VirtualFrame;

/**
 * The body of a function or lambda: its value is the value returned, or null when it ends
 * without a return.
 */
public final class SLFunctionBodyNode extends SLExpressionNode {

    @Child
    private SLStatementNode bodyNode;

    public SLFunctionBodyNode(SLStatementNode bodyNode) {
        this.bodyNode = bodyNode;
    }

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        try {
            bodyNode.executeVoid(frame);
        } catch (SLReturnException ex) {
            return ex.getResult();
        }
        return SLNull.SINGLETON;
    }
}
