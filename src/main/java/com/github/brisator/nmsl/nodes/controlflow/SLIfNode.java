/*
 * Runs a statement when a boolean condition holds, and otherwise runs the else statement if there
 * is one. The static condition helper evaluates the condition through executeBoolean and turns a
 * non-boolean result into a type error of the statement; the while loop reuses it for its own
 * test.
 */
package com.github.brisator.nmsl.nodes.controlflow;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.SLStatementNode;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.nodes.UnexpectedResultException;

@NodeInfo(shortName = "if")
public final class SLIfNode extends SLStatementNode {

    @Child
    private SLExpressionNode conditionNode;
    @Child
    private SLStatementNode thenPartNode;
    @Child
    private SLStatementNode elsePartNode;

    public SLIfNode(SLExpressionNode conditionNode, SLStatementNode thenPartNode, SLStatementNode elsePartNode) {
        this.conditionNode = conditionNode;
        this.thenPartNode = thenPartNode;
        this.elsePartNode = elsePartNode;
    }

    @Override
    public void executeVoid(VirtualFrame frame) {
        // The then branch runs only on true, and with no else part a false condition does nothing.
        if (condition(this, conditionNode, frame)) {
            thenPartNode.executeVoid(frame);
        } else if (elsePartNode != null) {
            elsePartNode.executeVoid(frame);
        }
    }

    /**
     * A condition must be a boolean.
     */
    static boolean condition(SLStatementNode statement, SLExpressionNode conditionNode, VirtualFrame frame) {
        try {
            return conditionNode.executeBoolean(frame);
        } catch (UnexpectedResultException ex) {
            // The value that was not a boolean, such as the long 1, is reported against the
            // statement rather than against the condition node.
            throw SLException.typeError(statement, ex.getResult());
        }
    }
}
