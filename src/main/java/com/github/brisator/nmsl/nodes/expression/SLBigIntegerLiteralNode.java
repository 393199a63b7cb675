/*
 * Constant node holding one SLBigNumber built from a BigDecimal at construction.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.math.BigDecimal;

@NodeInfo(shortName = "const")
public final class SLBigIntegerLiteralNode extends SLExpressionNode {

    /**
     * The value of the node.
     */
    private final SLBigNumber value;

    public SLBigIntegerLiteralNode(BigDecimal value) {
        // Wrapped once here, so each execution returns this same SLBigNumber instance rather than
        // a new one.
        this.value = new SLBigNumber(value);
    }

    @Override
    public SLBigNumber executeGeneric(VirtualFrame frame) {
        return value;
    }
}
