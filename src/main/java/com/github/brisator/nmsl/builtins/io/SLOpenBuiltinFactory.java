/*
 * Builds the node for the open builtin. It evaluates two child expressions and, when both values
 * are Strings, calls open with them, the current SLContext and the context's AllocationReporter.
 * The first run, or any run where either value is not a String, goes through executeAndSpecialize
 * under the node lock. That method caches the context reference and the reporter, sets state bit
 * 0b1 and calls open after releasing the lock; otherwise it throws
 * UnsupportedSpecializationException with both values. Once the node is specialized, execute reads
 * the cached fields directly.
 */
package com.github.brisator.nmsl.builtins.io;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLOpenBuiltin.class)
public final class SLOpenBuiltinFactory implements NodeFactory<SLOpenBuiltin> {
    /**
     * Shared factory, created lazily by getInstance without locking.
     */
    private static SLOpenBuiltinFactory instance;

    private SLOpenBuiltinFactory() {
    }

    @Override
    public Class<SLOpenBuiltin> getNodeClass() {
        return SLOpenBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // Two children, producing the first and second String arguments.
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    @Override
    public SLOpenBuiltin createNode(Object... arguments) {
        // Only a single SLExpressionNode array or null is accepted; a null array leaves both
        // children null.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLOpenBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLOpenBuiltinFactory();
        }
        return instance;
    }

    public static SLOpenBuiltin create(SLExpressionNode[] arguments) {
        return new SLOpenBuiltinNodeGen(arguments);
    }

    @GeneratedBy(SLOpenBuiltin.class)
    public static final class SLOpenBuiltinNodeGen extends SLOpenBuiltin {
        @Child
        private SLExpressionNode arguments0_;
        @Child
        private SLExpressionNode arguments1_;
        /**
         * 0 until a pair of Strings has been seen, then 1; compilation-final, so changing it
         * requires invalidating compiled code.
         */
        @CompilerDirectives.CompilationFinal
        private int state_;
        /**
         * Looked up once on the first specialization; get() is still called on each execution for
         * the current context.
         */
        @CompilerDirectives.CompilationFinal
        private TruffleLanguage.ContextReference<SLContext> sLLanguageContextReference_;
        /**
         * Cached so that the fast path does not fetch the reporter from the context on every call.
         */
        @CompilerDirectives.CompilationFinal
        private AllocationReporter reporter_;

        private SLOpenBuiltinNodeGen(SLExpressionNode[] arguments) {
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            // Arrays shorter than two leave the missing children null.
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @Override
        protected Object execute(VirtualFrame frameValue) {
            int state = this.state_;
            Object arguments0Value_ = this.arguments0_.executeGeneric(frameValue);
            Object arguments1Value_ = this.arguments1_.executeGeneric(frameValue);
            // Both values are checked on every run; a state of 1 only means the String-String path
            // has been set up.
            if (state != 0 && arguments0Value_ instanceof String) {
                String arguments0Value__ = (String)arguments0Value_;
                if (arguments1Value_ instanceof String) {
                    String arguments1Value__ = (String)arguments1Value_;
                    return this.open(arguments0Value__, arguments1Value__, this.sLLanguageContextReference_.get(), this.reporter_);
                } else {
                    // The second value is not a String, so the node leaves compiled code and goes
                    // to the slow path, which throws.
                    CompilerDirectives.transferToInterpreterAndInvalidate();
                    return this.executeAndSpecialize(arguments0Value_, arguments1Value_);
                }
            } else {
                // Covers both an uninitialized node and a first value that is not a String.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.executeAndSpecialize(arguments0Value_, arguments1Value_);
            }
        }

        /**
         * The lock covers the type checks and caching; open itself runs unlocked.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value) {
            Lock lock = this.getLock();
            boolean hasLock = true;
            lock.lock();

            int state = this.state_;

            String arguments0Value_;
            String arguments1Value_;
            TruffleLanguage.ContextReference<SLContext> sLLanguageContextReference__;
            AllocationReporter reporter__;
            try {
                if (arguments0Value instanceof String) {
                    arguments0Value_ = (String)arguments0Value;
                    if (arguments1Value instanceof String) {
                        arguments1Value_ = (String)arguments1Value;
                        sLLanguageContextReference__ = this.sLLanguageContextReference_;
                        if (sLLanguageContextReference__ == null) {
                            this.sLLanguageContextReference_ = sLLanguageContextReference__ = super.lookupContextReference(SLLanguage.class);
                        }

                        // Read from the current context each time this slow path succeeds, so a
                        // later respecialization replaces the cached reporter.
                        reporter__ = sLLanguageContextReference__.get().getAllocationReporter();
                        this.reporter_ = reporter__;
                        this.state_ = state = state | 1;
                        lock.unlock();
                        hasLock = false;
                        // The lock is released first so that open runs without holding it; the
                        // finally then sees hasLock false and does not unlock again.
                        return this.open(arguments0Value_, arguments1Value_, sLLanguageContextReference__.get(), reporter__);
                    }
                }

                // Reached when either value is not a String; both children and both values are
                // passed along in the exception.
                throw new UnsupportedSpecializationException(this, new Node[]{this.arguments0_, this.arguments1_}, new Object[]{arguments0Value, arguments1Value});
            } finally {
                if (hasLock) {
                    lock.unlock();
                }

            }
        }

        public NodeCost getCost() {
            int state = this.state_;
            // There is a single specialization, so any initialized state counts as monomorphic.
            return state == 0 ? NodeCost.UNINITIALIZED : NodeCost.MONOMORPHIC;
        }
    }
}
