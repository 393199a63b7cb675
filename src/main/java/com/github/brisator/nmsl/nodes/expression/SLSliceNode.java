/*
 * Cuts a string or a list between two indices, the end excluded. Both indices pass through the
 * shared index helper before the receiver's type is checked. A string gives a substring, and a
 * list gives a new LinkedList copied from the subList view, so later changes to one do not reach
 * the other.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * The part of a string, or a new list of the part of a list, from the start index up to the end
 * index, the end left out.
 */
@NodeChild("receiverNode")
@NodeChild("start")
@NodeChild("end")
@NodeInfo(shortName = "slice")
public abstract class SLSliceNode extends SLExpressionNode {

    @Specialization(limit = "3")
    @TruffleBoundary
    protected Object slice(Object receiver, Object start, Object end, @CachedLibrary("receiver") InteropLibrary library,
                    @CachedLibrary("start") InteropLibrary starts, @CachedLibrary("end") InteropLibrary ends,
                    @CachedContext(SLLanguage.class) SLContext context, @Cached("context.getAllocationReporter()") AllocationReporter reporter) {
        // On "hello" with the indices 1 and 3, from is 1 and to is 3, and the result is "el".
        int from = SLReadPropertyNode.index(this, receiver, start, starts);
        int to = SLReadPropertyNode.index(this, receiver, end, ends);
        try {
            if (receiver instanceof String) {
                return ((String) receiver).substring(from, to);
            } else if (receiver instanceof List) {
                return new LinkedList<>(((List<?>) receiver).subList(from, to));
            }
        } catch (IndexOutOfBoundsException | IllegalArgumentException e) {
            // A negative index, an end past the length, or a start after the end is an
            // out-of-range error; subList reports a start after the end with
            // IllegalArgumentException, so both exceptions are caught.
            throw SLReadPropertyNode.outOfRange(this, e);
        }
        // Reached only when the receiver is neither a string nor a list.
        throw SLException.typeError(this, receiver, start, end);
    }
}
