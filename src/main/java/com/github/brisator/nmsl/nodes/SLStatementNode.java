package com.github.brisator.nmsl.nodes;

import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.Tag;
import com.oracle.truffle.api.nodes.Node;

/**
 * The base of every node of a function body: a statement runs for its effect.
 */
public abstract class SLStatementNode extends Node {

    public abstract void executeVoid(VirtualFrame frame);

    public boolean hasTag(Class<? extends Tag> tag) {
        return false;
    }
}
