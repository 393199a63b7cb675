/*
 * Supplies nodes for SLReadBuiltin and defines the node class that evaluates two child expressions
 * and passes their values to read, with the second value taken either as a long or as an
 * SLBigNumber. A node starts with no active case, and its first execution goes through
 * executeAndSpecialize. That call picks a case from the second value's runtime type, records it in
 * state_, and caches the context reference and the allocation reporter for that case. Later
 * executions read state_ to choose between a path that asks the second child for a long directly
 * and a generic path that tests the active cases in turn. A value that no active case accepts
 * falls back to executeAndSpecialize, which may add the other case.
 */
package com.github.brisator.nmsl.builtins.io;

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
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.UnexpectedResultException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(com.github.brisator.nmsl.builtins.io.SLReadBuiltin.class)
@SuppressWarnings("unused")
public final class SLReadBuiltinFactory implements NodeFactory<SLReadBuiltin> {

    /**
     * Stays null until the first getInstance call, which creates the factory and stores it here.
     */
    private static SLReadBuiltinFactory instance;

    /**
     * Private, so callers obtain the factory only through getInstance.
     */
    private SLReadBuiltinFactory() {
    }

    public Class<SLReadBuiltin> getNodeClass() {
        return SLReadBuiltin.class;
    }

    /**
     * Two expression children, which become arguments0_ and arguments1_ of the node.
     */
    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    /**
     * The single constructor shape is one SLExpressionNode array, and createNode checks its
     * arguments against that shape.
     */
    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(
                Arrays.asList(
                        SLExpressionNode[].class));
    }

    /**
     * Accepts exactly one argument that is null or an SLExpressionNode array; two arguments or a
     * List, for example, throw IllegalArgumentException, and a null array yields a node with both
     * children null.
     */
    @Override
    public SLReadBuiltin createNode(Object... args) {
        if (!(args.length == 1 && (args[0] == null || args[0] instanceof SLExpressionNode[]))) {
            throw new IllegalArgumentException("Invalid create signature.");
        }
        return create((SLExpressionNode[]) args[0]);
    }

    /**
     * Returns the cached factory, creating it on the first call.
     */
    public static NodeFactory<SLReadBuiltin> getInstance() {
        return instance != null ? instance : (instance = new SLReadBuiltinFactory());
    }

    /**
     * Builds the node directly without the argument-shape check that createNode performs.
     */
    public static SLReadBuiltin create(SLExpressionNode[] arguments) {
        return new SLReadBuiltinNodeGen(arguments);
    }

    /**
    * @see SLReadBuiltin#read
    */
    @GeneratedBy(com.github.brisator.nmsl.builtins.io.SLReadBuiltin.class)
    public static final class SLReadBuiltinNodeGen extends SLReadBuiltin {

        /**
         * Filled from the first and second array elements, so an array with fewer elements leaves
         * the missing child null.
         */
        @Node.Child private SLExpressionNode arguments0_;
        @Node.Child private SLExpressionNode arguments1_;
        /**
         * Bit 0 marks the long case as active and bit 1 marks the SLBigNumber case. Bits 2–3 hold
         * the implicit casts (0b1 from long, 0b10 from SLBigNumber) that turn the second argument
         * into an SLBigNumber.
         */
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Looked up once, on the first specialization of either case, and reused by every later
         * call to read.
         */
        @CompilerDirectives.CompilationFinal private TruffleLanguage.ContextReference<SLContext> languageContextReference_;
        /**
         * Allocation reporter passed to the long case; read1_reporter_ serves the SLBigNumber
         * case, and each is refreshed whenever its case is specialized.
         */
        @CompilerDirectives.CompilationFinal private AllocationReporter read0_reporter_;
        @CompilerDirectives.CompilationFinal private AllocationReporter read1_reporter_;

        private SLReadBuiltinNodeGen(SLExpressionNode[] arguments) {
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        /**
         * The first argument is always evaluated generically, and the state picks how the second
         * is read: state 0b01 (long only) uses execute_long0, while state 0 or any state with 0b10
         * set uses execute_generic1.
         */
        @Override
        protected Object execute(VirtualFrame frameValue) {
            int state = state_;
            Object arguments0Value_ = arguments0_.executeGeneric(frameValue);
            if ((state & 0b10) == 0 /* is-not-active read(Object, SLBigNumber) */ && (state & 0b11) != 0 /* is-active read(Object, SLBigNumber) || read(Object, long) */) {
                return execute_long0(frameValue, state, arguments0Value_);
            } else {
                return execute_generic1(frameValue, state, arguments0Value_);
            }
        }

        /**
         * Asks the second child for a primitive long; if the child produces something else, the
         * exception carries that value to executeAndSpecialize, which can then add the SLBigNumber
         * case.
         */
        private Object execute_long0(VirtualFrame frameValue, int state, Object arguments0Value) {
            long arguments1Value_;
            try {
                arguments1Value_ = arguments1_.executeLong(frameValue);
            } catch (UnexpectedResultException ex) {
                return executeAndSpecialize(arguments0Value, ex.getResult());
            }
            // Holds because execute routes here only when the long case is active and the
            // SLBigNumber case is not.
            assert (state & 0b1) != 0;
            return read(arguments0Value, arguments1Value_, this.languageContextReference_.get(), this.read0_reporter_);
        }

        /**
         * Evaluates the second child as an Object and tries the long case before the SLBigNumber
         * case, so a Long value takes the long case when both are active.
         */
        private Object execute_generic1(VirtualFrame frameValue, int state, Object arguments0Value) {
            Object arguments1Value = arguments1_.executeGeneric(frameValue);
            if ((state & 0b11) != 0) /* is-active read(Object, SLBigNumber) || read(Object, long) */ {
                if ((state & 0b1) != 0 /* is-active read(Object, long) */ && arguments1Value instanceof Long) {
                    long arguments1Value_ = (long) arguments1Value;
                    return read(arguments0Value, arguments1Value_, this.languageContextReference_.get(), this.read0_reporter_);
                }
                // The stored casts limit the conversion to the source types seen when this case
                // was activated.
                if ((state & 0b10) != 0 /* is-active read(Object, SLBigNumber) */ && SLTypesGen.isImplicitSLBigNumber((state & 0b1100) >>> 2, arguments1Value)) {
                    SLBigNumber arguments1Value_ = SLTypesGen.asImplicitSLBigNumber((state & 0b1100) >>> 2, arguments1Value);
                    return read(arguments0Value, arguments1Value_, this.languageContextReference_.get(), this.read1_reporter_);
                }
            }
            // No active case accepted the value, so compiled code is invalidated before state_
            // changes in the interpreter.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value, arguments1Value);
        }

        /**
         * Runs under the node's lock: a Long activates the long case, and any other value must
         * have an implicit conversion to SLBigNumber. State and cached fields are written before
         * the lock is released, and read runs only after release.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = state_;
            // Remembers which cases were active beforehand so the finally block can tell whether a
            // further case was added.
            int oldState = state & 0b11;
            try {
                if (arguments1Value instanceof Long) {
                    long arguments1Value_ = (long) arguments1Value;
                    TruffleLanguage.ContextReference<SLContext> languageContextReferenceValue = this.languageContextReference_;
                    if (languageContextReferenceValue == null) {
                        this.languageContextReference_ = languageContextReferenceValue = super.lookupContextReference(SLLanguage.class);
                    }
                    this.read0_reporter_ = languageContextReferenceValue.get().getAllocationReporter();
                    state_ = state = state | 0b1 /* add-active  read(Object, long) */;
                    // The lock is dropped before read runs, and clearing hasLock stops the finally
                    // block from unlocking a second time.
                    lock.unlock();
                    hasLock = false;
                    return read(arguments0Value, arguments1Value_, languageContextReferenceValue.get(), this.read0_reporter_);
                }
                // Yields 0 when no implicit conversion to SLBigNumber applies; otherwise it yields
                // the cast code that the state stores.
                int sLBigNumberCast1 = SLTypesGen.specializeImplicitSLBigNumber(arguments1Value);
                if (sLBigNumberCast1 == 0) {
                    // Neither a Long nor convertible, so the error reports both child nodes and
                    // both values.
                    throw new UnsupportedSpecializationException(this, new Node[] {this.arguments0_, this.arguments1_}, arguments0Value, arguments1Value);
                }
                SLBigNumber arguments1Value_ = SLTypesGen.asImplicitSLBigNumber(sLBigNumberCast1, arguments1Value);
                TruffleLanguage.ContextReference<SLContext> languageContextReferenceValue = this.languageContextReference_;
                if (languageContextReferenceValue == null) {
                    this.languageContextReference_ = languageContextReferenceValue = super.lookupContextReference(SLLanguage.class);
                }
                this.read1_reporter_ = languageContextReferenceValue.get().getAllocationReporter();
                // For example, the cast from SLBigNumber, 0b10, shifted by 2 sets 0b1000.
                state = state | sLBigNumberCast1 << 2 /* set-implicit-active  implicit SLBigNumber read(Object, SLBigNumber) */;
                state_ = state = state | 0b10 /* add-active  read(Object, SLBigNumber) */;
                lock.unlock();
                hasLock = false;
                return read(arguments0Value, arguments1Value_, languageContextReferenceValue.get(), this.read1_reporter_);
            } finally {
                // Only a node that already had an active case is checked, so the first
                // specialization from the uninitialized state is never reported; this also runs
                // when an exception is thrown.
                if (oldState != 0) checkForPolymorphicSpecialize(oldState);
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        /**
         * Any difference between the old and current active bits is reported; for example, old
         * 0b01 and current 0b11 give XOR 0b10, which triggers the report.
         */
        private void checkForPolymorphicSpecialize(int oldState) {
            int newState_ = 0;
            newState_ = newState_ | this.state_ & 0b11 /* add-merge-active  read(Object, SLBigNumber) || read(Object, long) */;
            if ((oldState ^ newState_) != 0 /* is-notSubSet-of  read(Object, SLBigNumber) || read(Object, long) */) {
                reportPolymorphicSpecialize();
            }
        }

        /**
         * x & (x - 1) clears the lowest set bit, so 0b01 or 0b10 leave 0 (monomorphic), and 0b11
         * leaves 0b10 (polymorphic).
         */
        public NodeCost getCost() {
            int state = state_;
            if ((state & 0b11) == 0 /* is-not-active read(Object, SLBigNumber) || read(Object, long) */) {
                return NodeCost.UNINITIALIZED;
            } else if (((state & 0b11) & ((state & 0b11) - 1)) == 0) {
                return NodeCost.MONOMORPHIC;
            } else {
                return NodeCost.POLYMORPHIC;
            }
        }
    }
}
