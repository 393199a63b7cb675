/*
 * Builds and runs the node for the one-argument tan builtin: the factory accepts a single
 * SLExpressionNode array, and the node keeps its first element as the argument. Each execution
 * evaluates the argument and chooses an InteropLibrary for the value. It prefers up to three
 * cached libraries, linked as TanData children. Once a value is accepted by none of three cached
 * libraries, it turns to one uncached library. state_0 and exclude_0_ tell which path is live:
 * execute checks them without a lock, and executeAndSpecialize updates them while holding the node
 * lock. The value and the chosen library go to tan, declared in SLTanBuiltin.
 */
package com.github.brisator.nmsl.builtins.math;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

// Checkstyle: stop
@GeneratedBy(SLTanBuiltin.class)
public final class SLTanBuiltinFactory implements NodeFactory<SLTanBuiltin> {

    private SLTanBuiltinFactory() {
    }

    @Override
    public Class<SLTanBuiltin> getNodeClass() {
        return SLTanBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // The argument expression is the only executed child.
        return Arrays.asList(SLExpressionNode.class);
    }

    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.<Class<?>> asList(SLExpressionNode[].class));
    }

    @Override
    public SLTanBuiltin createNode(Object... arguments) {
        // A null element is accepted and yields a node with no argument child. Any other count or
        // type of arguments is rejected.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLTanBuiltin> getInstance() {
        // The factory is built on the first call and handed out on every later one.
        if (instance == null) {
            instance = new SLTanBuiltinFactory();
        }
        return instance;
    }

    private static SLTanBuiltinFactory instance;

    public static SLTanBuiltin create(SLExpressionNode[] arguments) {
        return new SLTanBuiltinNodeGen(arguments);
    }

    @GeneratedBy(SLTanBuiltin.class)
    public static final class SLTanBuiltinNodeGen extends SLTanBuiltin {

        /**
         * Run once per execute; its result is the value tan receives.
         */
        @Child
        private SLExpressionNode argumentNode;
        /**
         * Bit 0 means the TanData chain is live, bit 1 means the uncached library is live, and
         * zero means the node has never run. Compiled code takes this field as constant, so a
         * change must invalidate that code first.
         */
        @CompilerDirectives.CompilationFinal
        private int state_0;
        /**
         * Bit 0 keeps cached libraries out permanently; this class never clears it.
         */
        @CompilerDirectives.CompilationFinal
        private int exclude_0_;
        /**
         * Newest entry of the cached-library chain. It is null before first use and after the node
         * moves to the uncached library.
         */
        @Child
        private TanData tanData_tanCached_cacheInterop_1_;

        private SLTanBuiltinNodeGen(SLExpressionNode[] arguments) {
            // Element 0 alone is used; a null or empty array leaves argumentNode null.
            if (arguments != null && 0 < arguments.length) {
                this.argumentNode = arguments[0];
            } else {
                this.argumentNode = null;
            }
        }

        @Override
        @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        protected Object execute(VirtualFrame frameValue) {
            int state_ = state_0;
            // The argument is evaluated before the state is examined, so it runs exactly once per
            // call.
            Object argumentNodeValue_ = this.argumentNode.executeGeneric(frameValue);
            if (state_ != 0 /* is-state_ */) {
                if ((state_ & 0b1) != 0 /* cached libraries active */) {
                    TanData s1_ = tanData_tanCached_cacheInterop_1_;
                    // This loop is unrolled in compiled code by the annotation on execute; the
                    // chain holds no more than three entries.
                    while (s1_ != null) {
                        if (s1_.library.accepts(argumentNodeValue_)) {
                            return tan(argumentNodeValue_, s1_.library);
                        }
                        s1_ = s1_.next;
                    }
                }
                if ((state_ & 0b10) != 0 /* uncached library active */) {
                    return tanBoundary(state_, argumentNodeValue_);
                }
            }
            // The value matched no active path, so compiled code that relied on the current state
            // is thrown away before the state changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentNodeValue_);
        }

        /**
         * The uncached library runs only outside compiled code. This node is pushed as the
         * encapsulating node for the call and popped in the finally block, even when tan throws.
         */
        @CompilerDirectives.TruffleBoundary
        private Object tanBoundary(int state_, Object argumentNodeValue_) {
            Node prev_ = NodeUtil.pushEncapsulatingNode(this);
            try {
                return tan(argumentNodeValue_, INTEROP_LIBRARY.getUncached(argumentNodeValue_));
            } finally {
                NodeUtil.popEncapsulatingNode(prev_);
            }
        }

        /**
         * Runs in the interpreter under the node lock and returns tan of a value that missed the
         * fast path. Example: on a fresh node, state_ is 0, so the walk is skipped and count1_
         * stays 0. A first cached library is then created for the value and bit 0 is set.
         */
        private SLBigNumber executeAndSpecialize(Object argumentNodeValue) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            // The fields are read again under the lock, because another thread may have updated
            // them after execute read them.
            int state_ = state_0;
            int exclude_ = exclude_0_;
            int oldState_ = state_;
            int oldExclude_ = exclude_;
            // The chain length on entry, compared afterwards to see whether it grew.
            int oldCount_ = state_ == 0 ? 0 : countCaches();
            try {
                if ((exclude_ & 0b1) == 0 /* cached libraries not excluded yet */) {
                    int count1_ = 0;
                    TanData s1_ = tanData_tanCached_cacheInterop_1_;
                    if ((state_ & 0b1) != 0 /* cached libraries active */) {
                        while (s1_ != null) {
                            // A library that another thread added may already accept the value;
                            // reusing it avoids a duplicate entry.
                            if (s1_.library.accepts(argumentNodeValue)) {
                                break;
                            }
                            s1_ = s1_.next;
                            count1_++;
                        }
                    }
                    if (s1_ == null) {
                        // at most three cached libraries before falling back to the uncached one
                        if (count1_ < 3) {
                            // The entry is adopted as a child and pushed on the front of the
                            // chain, so the latest library is checked first.
                            s1_ = super.insert(new TanData(tanData_tanCached_cacheInterop_1_));
                            // The library is created for this value, so it accepts values of the
                            // same kind on later calls.
                            s1_.library = s1_.insertAccessor(INTEROP_LIBRARY.create(argumentNodeValue));
                            tanData_tanCached_cacheInterop_1_ = s1_;
                            state_ = state_ | 0b1 /* activate cached libraries */;
                            state_0 = state_;
                        }
                    }
                    if (s1_ != null) {
                        // The lock is released before tan runs, and hasLock keeps the finally
                        // block from unlocking a second time.
                        lock.unlock();
                        hasLock = false;
                        return tan(argumentNodeValue, s1_.library);
                    }
                }
                {
                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        // Reached when cached libraries are excluded, or when three exist and none
                        // accepts the value. Setting the exclude bit and clearing the chain mean
                        // the cache is never rebuilt.
                        exclude_ = exclude_ | 0b1 /* exclude cached libraries */;
                        exclude_0_ = exclude_;
                        tanData_tanCached_cacheInterop_1_ = null;
                        state_ = state_ & 0xfffffffe /* deactivate cached libraries */;
                        state_0 = state_ = state_ | 0b10 /* activate uncached library */;
                        lock.unlock();
                        hasLock = false;
                        return tan(argumentNodeValue, INTEROP_LIBRARY.getUncached(argumentNodeValue));
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                }
            } finally {
                // Skipped when both fields were zero on entry, that is on the first
                // specialization; only later changes are reported.
                if (oldState_ != 0 || oldExclude_ != 0) {
                    checkForPolymorphicSpecialize(oldState_, oldExclude_, oldCount_);
                }
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        /**
         * Reports a polymorphic specialize if the state or the exclusions changed, or if
         * the number of cached libraries grew.
         */
        private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCount) {
            int resultState = state_0;
            int resultExclude = exclude_0_;
            // Example: a state change from 0b1 to 0b10 triggers the report, and so does a chain
            // growing from one entry to two under the same state.
            if ((oldState ^ resultState) != 0 || (oldExclude ^ resultExclude) != 0 || oldCount < countCaches()) {
                reportPolymorphicSpecialize();
            }
        }

        /**
         * Counts links until next is null. The count stays within 0 to 3, because entries are
         * added only while fewer than three exist.
         */
        private int countCaches() {
            int tanCached_cacheInterop_count = 0;
            {
                TanData s1_ = tanData_tanCached_cacheInterop_1_;
                while (s1_ != null) {
                    tanCached_cacheInterop_count++;
                    s1_ = s1_.next;
                }
            }
            return tanCached_cacheInterop_count;
        }

        @Override
        public NodeCost getCost() {
            int state_ = state_0;
            if (state_ == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // Exactly one bit is set. The uncached path alone reports monomorphic, because the
                // chain is null then; a chain of two or more entries makes the node polymorphic.
                if ((state_ & (state_ - 1)) == 0 /* is-single-state_ */) {
                    TanData s1_ = tanData_tanCached_cacheInterop_1_;
                    if (s1_ == null || s1_.next == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        /**
         * A link in the cached-library chain. It is a Node so that its successor and its library
         * are adopted into the tree.
         */
        @GeneratedBy(SLTanBuiltin.class)
        private static final class TanData extends Node {

            @Child TanData next;
            @Child InteropLibrary library;

            TanData(TanData next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                // Chain entries report no cost of their own.
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T node) {
                // Makes the protected insert reachable from the enclosing node, so the library is
                // adopted under this entry.
                return super.insert(node);
            }

        }

    }

    /**
     * Resolved once for the class and used by all its nodes, both to create cached libraries and
     * to fetch uncached ones.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

}
// Checkstyle: resume
