/*
 * Calls getContext with the String func operand, the current SLContext and an AllocationReporter.
 * The first call, under the node lock, looks up the SLLanguage context reference, reads the
 * reporter from the current context and sets the state bit. It then calls getContext outside the
 * lock; later calls go straight to getContext while the operand is a String. A non-String operand
 * throws UnsupportedSpecializationException.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.concurrent.locks.Lock;

@GeneratedBy(SLGetContextNode.class)
public final class SLGetContextNodeGen extends SLGetContextNode {

    @Child private SLExpressionNode funcNode_;

    /**
     * Bit 0b1 is set only after contextReference_ and reporter_ are filled in, so the fast path
     * reads both without null checks.
     */
    @CompilerDirectives.CompilationFinal private int state_0_;
    /**
     * Looked up only while null, so it is kept across any later run of executeAndSpecialize.
     */
    @CompilerDirectives.CompilationFinal private TruffleLanguage.ContextReference<SLContext> contextReference_;
    /**
     * Overwritten from the current context each time executeAndSpecialize runs.
     */
    @CompilerDirectives.CompilationFinal private AllocationReporter reporter_;

    private SLGetContextNodeGen(SLExpressionNode func) {
        this.funcNode_ = func;
    }

    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
        int state_0 = state_0_;
        Object funcNodeValue_ = this.funcNode_.executeGeneric(frameValue);
        if (state_0 != 0 /* is-active */ && funcNodeValue_ instanceof String) {
            String funcValue_ = (String) funcNodeValue_;
            // The context is fetched from the reference on every call rather than stored.
            return getContext(funcValue_, this.contextReference_.get(), this.reporter_);
        }
        // The slow path writes compilation-final fields, so compiled code is invalidated first.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(funcNodeValue_);
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        executeGeneric(frameValue);
    }

    private Object executeAndSpecialize(Object funcNodeValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        try {
            int state_0 = state_0_;
            if (funcNodeValue instanceof String) {
                String funcValue_ = (String) funcNodeValue;
                TruffleLanguage.ContextReference<SLContext> contextReference__ = this.contextReference_;
                if (contextReference__ == null) {
                    this.contextReference_ = contextReference__ = super.lookupContextReference(SLLanguage.class);
                }
                this.reporter_ = contextReference__.get().getAllocationReporter();
                state_0_ = state_0 = state_0 | 0b1 /* add-active */;
                // Released before getContext so that call runs outside the lock; clearing hasLock
                // stops the finally from unlocking a second time.
                lock.unlock();
                hasLock = false;
                return getContext(funcValue_, this.contextReference_.get(), this.reporter_);
            }
            // Thrown for a non-String operand; the finally still releases the lock.
            throw new UnsupportedSpecializationException(this, new Node[] {this.funcNode_}, new Object[] {funcNodeValue});
        } finally {
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    @Override
    public NodeCost getCost() {
        int state_0 = state_0_;
        if (state_0 == 0) {
            return NodeCost.UNINITIALIZED;
        }
        // With one specialization only, any active state is monomorphic.
        return NodeCost.MONOMORPHIC;
    }

    public static SLGetContextNode create(SLExpressionNode func) {
        return new SLGetContextNodeGen(func);
    }

}
