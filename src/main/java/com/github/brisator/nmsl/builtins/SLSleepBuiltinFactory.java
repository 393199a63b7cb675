/*
 * Builds the node for the sleep builtin, which has a single specialization taking an SLBigNumber.
 * The singleton factory makes SLSleepBuiltinNodeGen, which keeps only the first argument
 * expression. Values of other source types are turned into SLBigNumber through the implicit
 * conversions in SLTypesGen, and `state` records which conversions have been seen. A value that no
 * recorded conversion accepts sends execution to executeAndSpecialize. That method, under the node
 * lock, adds the conversion, fetches the context reference if it is still missing, and calls
 * sleep. A value with no conversion at all raises UnsupportedSpecializationException.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.SLTypesGen;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLSleepBuiltin.class)
public final class SLSleepBuiltinFactory implements NodeFactory<SLSleepBuiltin> {

    /**
     * Made on the first getInstance call and reused after that.
     */
    private static SLSleepBuiltinFactory instance;

    public Class<SLSleepBuiltin> getNodeClass() {
        return SLSleepBuiltin.class;
    }

    private SLSleepBuiltinFactory() {
    }

    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class);
    }

    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    /**
     * Exactly one argument is accepted, and it must be null or an SLExpressionNode[]. Anything
     * else throws IllegalArgumentException.
     */
    public SLSleepBuiltin createNode(Object... arguments) {
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLSleepBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLSleepBuiltinFactory();
        }
        return instance;
    }

    @GeneratedBy(SLSleepBuiltin.class)
    public static final class SLSleepBuiltinNodeGen extends SLSleepBuiltin {

        @Child private SLExpressionNode argument0Node_;
        /**
         * Bit 0b1 marks the only specialization. Bits 0b110 hold the implicit conversions chosen
         * for the argument (0b1 from long, 0b10 from SLBigNumber), shifted left by one.
         */
        @CompilerDirectives.CompilationFinal private int state;
        /**
         * Set in executeAndSpecialize before bit 0b1 is first set, so the fast path can read it
         * without a null check.
         */
        @CompilerDirectives.CompilationFinal private TruffleLanguage.ContextReference<SLContext> languageContextReference;

        private SLSleepBuiltinNodeGen(SLExpressionNode[] arguments) {
            // Only the first argument expression is kept. A null or empty array leaves the child
            // null.
            argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        protected Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object argument0Value = argument0Node_.executeGeneric(frameValue);
            // The stored conversions select which source types are turned into an SLBigNumber. A
            // value of another source type falls through to respecialization.
            if ((state & 0b1) != 0 && SLTypesGen.isImplicitSLBigNumber((state & 0b110) >>> 1, argument0Value)) {
                // Converts using the same stored conversion bits that the test above just
                // accepted.
                SLBigNumber argument0Value_ = SLTypesGen.asImplicitSLBigNumber((state & 0b110) >>> 1, argument0Value);
                return sleep(argument0Value_, languageContextReference.get());
            }
            // No recorded conversion took the value, so compiled code is invalidated before
            // `state` changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        private long executeAndSpecialize(Object argument0Value) {
            Lock lock = getLock();
            // hasLock records whether the lock was already released before sleep. The outer
            // finally then unlocks only on the exception path, so the lock is never held while
            // sleeping.
            boolean hasLock = true;
            lock.lock();
            try {
                int state = this.state;
                int sLBigNumberCast;
                // Zero means the value cannot be converted to SLBigNumber, and the call ends in
                // UnsupportedSpecializationException.
                if ((sLBigNumberCast = SLTypesGen.specializeImplicitSLBigNumber(argument0Value)) != 0) {
                    // Converts using the cast that was just chosen for this value, not the stored
                    // bits.
                    SLBigNumber argument0Value_ = SLTypesGen.asImplicitSLBigNumber(sLBigNumberCast, argument0Value);
                    TruffleLanguage.ContextReference<SLContext> languageContextReference_ = this.languageContextReference;
                    if (languageContextReference_ == null) {
                        this.languageContextReference = languageContextReference_ = super.lookupContextReference(SLLanguage.class);
                    }
                    // Example: an SLBigNumber gives 0b10 << 1 = 0b100, plus 0b1 gives 0b101. The
                    // fast path recovers (0b101 & 0b110) >>> 1 = 0b10.
                    state |= sLBigNumberCast << 1;
                    // Conversion bits accumulate. For example, a long (cast 0b1, so 0b10) followed
                    // later by an SLBigNumber (0b100) gives state 0b111, and from then on the fast
                    // path accepts both types.
                    this.state = state = state | 0b1;
                    lock.unlock();
                    hasLock = false;
                    // Unlike the other builtins, this node reports no polymorphic change here,
                    // even when a new conversion is added.
                    return sleep(argument0Value_, languageContextReference_.get());
                }
                throw new UnsupportedSpecializationException(this, new Node[] {argument0Node_}, argument0Value);
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        public NodeCost getCost() {
            int state = this.state;
            // Only the specialization bit matters. Once it is set, the node is monomorphic however
            // many conversions are recorded.
            if ((state & 0b1) == 0) {
                return NodeCost.UNINITIALIZED;
            }
            return NodeCost.MONOMORPHIC;
        }

    }

    /**
     * Only this path builds the node, whether it is called directly or through createNode.
     */
    public static SLSleepBuiltin create(SLExpressionNode[] arguments) {
        return new SLSleepBuiltinNodeGen(arguments);
    }

}
