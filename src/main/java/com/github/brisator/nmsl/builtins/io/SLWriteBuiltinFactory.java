/*
 * Supplies nodes for SLWriteBuiltin and defines the node class that evaluates two child
 * expressions and calls write only when the first value is a Writer and the second is a String.
 * The node has a single case, recorded as bit 0b1 of state_. Its first execution, or any execution
 * with other value types, goes to executeAndSpecialize, which caches the context reference, sets
 * the bit and calls write, or throws when the types do not match.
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

import java.io.Writer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(com.github.brisator.nmsl.builtins.io.SLWriteBuiltin.class)
@SuppressWarnings("unused")
public final class SLWriteBuiltinFactory implements NodeFactory<SLWriteBuiltin> {

    /**
     * Stays null until the first getInstance call, which creates the factory and stores it here.
     */
    private static SLWriteBuiltinFactory instance;

    private SLWriteBuiltinFactory() {
    }

    public Class<SLWriteBuiltin> getNodeClass() {
        return SLWriteBuiltin.class;
    }

    /**
     * Two expression children: the Writer expression, then the String expression.
     */
    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    /**
     * The one constructor shape is a single SLExpressionNode array.
     */
    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(
                Arrays.asList(
                        SLExpressionNode[].class));
    }

    /**
     * Anything other than exactly one argument that is null or an SLExpressionNode array throws
     * IllegalArgumentException.
     */
    @Override
    public SLWriteBuiltin createNode(Object... args) {
        if (!(args.length == 1 && (args[0] == null || args[0] instanceof SLExpressionNode[]))) {
            throw new IllegalArgumentException("Invalid create signature.");
        }
        return create((SLExpressionNode[]) args[0]);
    }

    public static NodeFactory<SLWriteBuiltin> getInstance() {
        return instance != null ? instance : (instance = new SLWriteBuiltinFactory());
    }

    /**
     * Creates the node directly, skipping the shape check that createNode performs.
     */
    public static SLWriteBuiltin create(SLExpressionNode[] arguments) {
        return new SLWriteBuiltinNodeGen(arguments);
    }

    /**
    * @see SLWriteBuiltin#write(Writer, String, SLContext)
    */
    @GeneratedBy(com.github.brisator.nmsl.builtins.io.SLWriteBuiltin.class)
    public static final class SLWriteBuiltinNodeGen extends SLWriteBuiltin {

        @Node.Child private SLExpressionNode arguments0_;
        @Node.Child private SLExpressionNode arguments1_;
        /**
         * Zero until the write case is first specialized, then 0b1 from that point on.
         */
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Looked up during the first specialization and reused on the fast path in execute.
         */
        @CompilerDirectives.CompilationFinal private TruffleLanguage.ContextReference<SLContext> languageContextReference_;

        private SLWriteBuiltinNodeGen(SLExpressionNode[] arguments) {
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        /**
         * Both children are evaluated before any type test. The fast path needs an active state, a
         * Writer and a String; for example, a Writer paired with a Long invalidates the compiled
         * code and ends in an exception from executeAndSpecialize.
         */
        @Override
        protected Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arguments0Value_ = arguments0_.executeGeneric(frameValue);
            Object arguments1Value_ = arguments1_.executeGeneric(frameValue);
            if (state != 0 /* is-active */ && arguments0Value_ instanceof Writer) {
                Writer arguments0Value__ = (Writer) arguments0Value_;
                if (arguments1Value_ instanceof String) {
                    String arguments1Value__ = (String) arguments1Value_;
                    return write(arguments0Value__, arguments1Value__, this.languageContextReference_.get());
                }
            }
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_);
        }

        /**
         * Declared to return long, so write's result is returned as a long, and execute boxes it
         * as its Object result.
         */
        private long executeAndSpecialize(Object arguments0Value, Object arguments1Value) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = state_;
            try {
                if (arguments0Value instanceof Writer) {
                    Writer arguments0Value_ = (Writer) arguments0Value;
                    if (arguments1Value instanceof String) {
                        String arguments1Value_ = (String) arguments1Value;
                        TruffleLanguage.ContextReference<SLContext> languageContextReferenceValue = this.languageContextReference_;
                        if (languageContextReferenceValue == null) {
                            this.languageContextReference_ = languageContextReferenceValue = super.lookupContextReference(SLLanguage.class);
                        }
                        // The state is published while the lock is still held, so later executions
                        // can take the fast path.
                        state_ = state = state | 0b1 /* add-active  write(Writer, String, SLContext) */;
                        // Releasing the lock before write means the write itself never runs while
                        // the node lock is held.
                        lock.unlock();
                        hasLock = false;
                        return write(arguments0Value_, arguments1Value_, languageContextReferenceValue.get());
                    }
                }
                // Any other combination of values, null included, throws with both child nodes and
                // both values.
                throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_}, arguments0Value, arguments1Value);
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        /**
         * With a single case the node is either uninitialized or monomorphic, never polymorphic.
         */
        public NodeCost getCost() {
            int state = state_;
            if (state == 0 /* is-not-active */) {
                return NodeCost.UNINITIALIZED;
            } else {
                return NodeCost.MONOMORPHIC;
            }
        }
    }
}
