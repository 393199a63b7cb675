package com.github.brisator.nmsl.nodes.controlflow;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.SLStatementNode;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * Runs the body while the condition holds: break ends the loop, continue goes on with the next
 * test of the condition.
 */
@NodeInfo(shortName = "while")
public final class SLWhileNode extends SLStatementNode {

    @Child
    private SLExpressionNode conditionNode;
    @Child
    private SLStatementNode bodyNode;

    public SLWhileNode(SLExpressionNode conditionNode, SLStatementNode bodyNode) {
        this.conditionNode = conditionNode;
        this.bodyNode = bodyNode;
    }

    @Override
    public void executeVoid(VirtualFrame frame) {
        try {
            while (SLIfNode.condition(this, conditionNode, frame)) {
                try {
                    bodyNode.executeVoid(frame);
                } catch (SLContinueException ex) {
                    // next iteration
                }
            }
        } catch (SLBreakException ex) {
            // loop ends
        }
    }
}
