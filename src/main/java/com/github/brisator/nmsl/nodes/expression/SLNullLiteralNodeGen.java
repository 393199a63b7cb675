/*
 * Concrete node for the null literal: executeGeneric returns createNull's SLNull.SINGLETON,
 * executeVoid evaluates and drops it, and getCost always reports monomorphic because there is a
 * single path.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SLNullLiteralNode.class)
public final class SLNullLiteralNodeGen extends SLNullLiteralNode {

    private SLNullLiteralNodeGen() {
    }

    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
        {
            return this.createNull();
        }
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        executeGeneric(frameValue);
        return;
    }

    public NodeCost getCost() {
        return NodeCost.MONOMORPHIC;
    }

    /**
     * The only way to build the node, since the constructor is private.
     */
    public static SLNullLiteralNode create() {
        return new SLNullLiteralNodeGen();
    }

}
