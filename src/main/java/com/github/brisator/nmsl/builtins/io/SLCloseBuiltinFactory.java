/*
 * Builds the node for the close builtin, which evaluates one child expression and, when the value
 * is a java.io.Closeable, calls close with it and the current SLContext. The first run, or any run
 * with a value that is not Closeable, leaves compiled code and goes through executeAndSpecialize.
 * That method throws UnsupportedSpecializationException for values that are not Closeable.
 * Otherwise it caches the context reference, sets state bit 0b1 and then calls close. After that,
 * execute calls close directly for Closeable values.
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
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.io.Closeable;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLCloseBuiltin.class)
public final class SLCloseBuiltinFactory implements NodeFactory<SLCloseBuiltin> {
    /**
     * Shared factory, created lazily by getInstance without locking.
     */
    private static SLCloseBuiltinFactory instance;

    private SLCloseBuiltinFactory() {
    }

    @Override
    public Class<SLCloseBuiltin> getNodeClass() {
        return SLCloseBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // One child: the expression producing the value to close.
        return Arrays.asList(SLExpressionNode.class);
    }

    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    @Override
    public SLCloseBuiltin createNode(Object... arguments) {
        // Only a single SLExpressionNode array or null is accepted; a null array leaves the node's
        // child null.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLCloseBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLCloseBuiltinFactory();
        }
        return instance;
    }

    public static SLCloseBuiltin create(SLExpressionNode[] arguments) {
        return new SLCloseBuiltinNodeGen(arguments);
    }

    @GeneratedBy(SLCloseBuiltin.class)
    public static final class SLCloseBuiltinNodeGen extends SLCloseBuiltin {
        @Child
        private SLExpressionNode arguments0_;
        /**
         * 0 until the first Closeable value has been seen, then 1; compilation-final, so compiled
         * code treats it as a constant.
         */
        @CompilerDirectives.CompilationFinal
        private int state_;
        /**
         * Looked up once on the first specialization and reused; get() is still called on every
         * execution to obtain the current context.
         */
        @CompilerDirectives.CompilationFinal
        private TruffleLanguage.ContextReference<SLContext> sLLanguageContextReference_;

        private SLCloseBuiltinNodeGen(SLExpressionNode[] arguments) {
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        protected Object execute(VirtualFrame frameValue) {
            int state = this.state_;
            Object arguments0Value_ = this.arguments0_.executeGeneric(frameValue);
            // The state check alone is not enough, since the child may later produce a value that
            // is not Closeable; such values take the slow path.
            if (state != 0 && arguments0Value_ instanceof Closeable) {
                Closeable arguments0Value__ = (Closeable)arguments0Value_;
                return this.close(arguments0Value__, this.sLLanguageContextReference_.get());
            } else {
                // Leaves compiled code before the slow path can change state or throw.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return this.executeAndSpecialize(arguments0Value_);
            }
        }

        /**
         * Holds the node lock only while checking the value and writing the cached fields; close
         * itself runs after the lock is released.
         */
        private long executeAndSpecialize(Object arguments0Value) {
            Lock lock = this.getLock();
            boolean hasLock = true;
            lock.lock();

            int state = this.state_;

            Closeable arguments0Value_;
            TruffleLanguage.ContextReference<SLContext> sLLanguageContextReference__;
            try {
                // The slow path is also reached from the uninitialized state with any value, so
                // the type is checked here before anything is cached.
                if (!(arguments0Value instanceof Closeable)) {
                    throw new UnsupportedSpecializationException(this, new Node[]{this.arguments0_}, new Object[]{arguments0Value});
                }

                arguments0Value_ = (Closeable)arguments0Value;
                sLLanguageContextReference__ = this.sLLanguageContextReference_;
                // Only the first specialization looks up the reference; later ones reuse the
                // cached one.
                if (sLLanguageContextReference__ == null) {
                    this.sLLanguageContextReference_ = sLLanguageContextReference__ = super.lookupContextReference(SLLanguage.class);
                }

                this.state_ = state = state | 1;
                lock.unlock();
                // hasLock stops the finally block from unlocking a second time, while an exception
                // inside the try still releases the lock there.
                hasLock = false;
            } finally {
                if (hasLock) {
                    lock.unlock();
                }

            }

            return this.close(arguments0Value_, sLLanguageContextReference__.get());
        }

        public NodeCost getCost() {
            int state = this.state_;
            // There is a single specialization, so any initialized state counts as monomorphic.
            return state == 0 ? NodeCost.UNINITIALIZED : NodeCost.MONOMORPHIC;
        }
    }
}
