package com.github.brisator.nmsl.nodes.controlflow;

import com.github.brisator.nmsl.nodes.SLStatementNode;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.ControlFlowException;

/**
 * break or continue: throws its exception to the loop around it.
 */
public final class SLJumpNode extends SLStatementNode {

    private final ControlFlowException jump;

    public SLJumpNode(ControlFlowException jump) {
        this.jump = jump;
    }

    @Override
    public void executeVoid(VirtualFrame frame) {
        throw jump;
    }
}
