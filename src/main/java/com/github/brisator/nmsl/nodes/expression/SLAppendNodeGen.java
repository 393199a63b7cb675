/*
 * Specialized form of the append node that evaluates the receiver child, then the value child.
 * Once its single state bit is set, it calls append directly whenever the receiver is a List. A
 * first call, or a receiver that is not a List, leaves compiled code and goes through
 * executeAndSpecialize. That method sets the bit and appends, or throws
 * UnsupportedSpecializationException for a non-List receiver. getCost reports from the same bit.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.List;

@GeneratedBy(SLAppendNode.class)
public final class SLAppendNodeGen extends SLAppendNode {

    @Child private SLExpressionNode receiverNode_;
    @Child private SLExpressionNode valueNode_;

    /**
     * Bit 0b1 records that the List specialization is active; it is compilation-final, so each
     * write is preceded by invalidation of compiled code below.
     */
    @CompilerDirectives.CompilationFinal private int state_0_;

    private SLAppendNodeGen(SLExpressionNode receiverNode, SLExpressionNode valueNode) {
        this.receiverNode_ = receiverNode;
        this.valueNode_ = valueNode;
    }

    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
        int state_0 = state_0_;
        Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
        Object valueNodeValue_ = this.valueNode_.executeGeneric(frameValue);
        // Both children are already evaluated here, so their side effects happen even when this
        // check fails and the slow path runs.
        if (state_0 != 0 /* is-active append(List, Object) */ && receiverNodeValue_ instanceof List) {
            List<?> receiverValue_ = (List<?>) receiverNodeValue_;
            return append(receiverValue_, valueNodeValue_);
        }
        // Compiled code is invalidated because executeAndSpecialize writes the compilation-final
        // state.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(receiverNodeValue_, valueNodeValue_);
    }

    @Override
    public long executeLong(VirtualFrame frameValue) {
        int state_0 = state_0_;
        Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
        Object valueNodeValue_ = this.valueNode_.executeGeneric(frameValue);
        if (state_0 != 0 /* is-active append(List, Object) */ && receiverNodeValue_ instanceof List) {
            List<?> receiverValue_ = (List<?>) receiverNodeValue_;
            return append(receiverValue_, valueNodeValue_);
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(receiverNodeValue_, valueNodeValue_);
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        // Runs the long path and drops its 0 result.
        executeLong(frameValue);
    }

    private long executeAndSpecialize(Object receiverNodeValue, Object valueNodeValue) {
        int state_0 = state_0_;
        if (receiverNodeValue instanceof List) {
            List<?> receiverValue_ = (List<?>) receiverNodeValue;
            state_0_ = state_0 = state_0 | 0b1 /* add-active append(List, Object) */;
            return append(receiverValue_, valueNodeValue);
        }
        // Reached for any non-List receiver, such as a number; the exception carries both children
        // and both evaluated values.
        throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_, this.valueNode_}, new Object[] {receiverNodeValue, valueNodeValue});
    }

    @Override
    public NodeCost getCost() {
        int state_0 = state_0_;
        // State 0 means no call has yet succeeded.
        if (state_0 == 0) {
            return NodeCost.UNINITIALIZED;
        }
        return NodeCost.MONOMORPHIC;
    }

    public static SLAppendNode create(SLExpressionNode receiverNode, SLExpressionNode valueNode) {
        return new SLAppendNodeGen(receiverNode, valueNode);
    }

}
