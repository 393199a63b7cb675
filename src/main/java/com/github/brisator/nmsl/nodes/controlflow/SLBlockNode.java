package com.github.brisator.nmsl.nodes.controlflow;

import com.github.brisator.nmsl.nodes.SLStatementNode;
import com.oracle.truffle.api.CompilerAsserts;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The node for a source code block in SL. It has a (possibly empty) list of child nodes that are
 * executed in sequence.
 */
@NodeInfo(shortName = "block", description = "The node implementing a source code block")
public final class SLBlockNode extends SLStatementNode {

    @Node.Children
    private final SLStatementNode[] bodyNodes;

    public SLBlockNode(SLStatementNode[] bodyNodes) {
        this.bodyNodes = bodyNodes;
    }

    @Override
    @ExplodeLoop
    public void executeVoid(VirtualFrame frame) {
        // Asserting the statement count is a compilation constant lets @ExplodeLoop unroll this
        // into one call per statement. An empty block executes nothing.
        CompilerAsserts.compilationConstant(bodyNodes.length);
        for (SLStatementNode statement : bodyNodes) {
            statement.executeVoid(frame);
        }
    }
    /**
     * This is a read-only view backed by the node array. Adding or removing statements through it
     * throws.
     */
    public List<SLStatementNode> getStatements() {
        return Collections.unmodifiableList(Arrays.asList(bodyNodes));
    }
}
