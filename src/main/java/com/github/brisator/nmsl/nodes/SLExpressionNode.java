/*
 * Base of the value-producing nodes: subclasses implement executeGeneric, and the statement and
 * typed entry points are defined in terms of it.
 */
package com.github.brisator.nmsl.nodes;

import com.oracle.truffle.api.dsl.TypeSystemReference;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.UnexpectedResultException;

/**
 * A node that computes a value.
 */
@TypeSystemReference(SLTypes.class)
public abstract class SLExpressionNode extends SLStatementNode {

    public abstract Object executeGeneric(VirtualFrame frame);

    @Override
    public void executeVoid(VirtualFrame frame) {
        executeGeneric(frame);
    }

    public long executeLong(VirtualFrame frame) throws UnexpectedResultException {
        // The generated expect helper returns the value when it is a long and otherwise throws
        // UnexpectedResultException carrying it, so callers can fall back to the generic value.
        return SLTypesGen.expectLong(executeGeneric(frame));
    }

    public boolean executeBoolean(VirtualFrame frame) throws UnexpectedResultException {
        return SLTypesGen.expectBoolean(executeGeneric(frame));
    }
}
