/*
 * Inserts a value into a Java list through List.add(int, E) and returns the same list.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.List;

/**
 * Inserts a value into a list before the index, and evaluates to the list.
 */
@NodeChild("receiverNode")
@NodeChild("indexNode")
@NodeChild("valueNode")
@NodeInfo(shortName = "insert")
public abstract class SLInsertNode extends SLExpressionNode {

    @SuppressWarnings("unchecked")
    @Specialization(limit = "3")
    @TruffleBoundary
    protected Object insert(List receiver, Object index, Object value, @CachedLibrary("index") InteropLibrary accessor) {
        try {
            // The index is any value interop can read as a long, narrowed by the shared helper.
            // add accepts 0 to size, so on a list of 3 the index 3 appends and the index 4 fails.
            receiver.add(SLReadPropertyNode.index(this, receiver, index, accessor), value);
        } catch (IndexOutOfBoundsException e) {
            // The failure becomes a language exception that carries this node.
            throw SLReadPropertyNode.outOfRange(this, e);
        }
        return receiver;
    }
}
