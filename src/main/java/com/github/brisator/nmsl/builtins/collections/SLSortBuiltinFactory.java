/*
 * Builds the node for the sort builtin. The node evaluates two child expressions and passes both
 * values, plus an InteropLibrary for the second value, to sort. Its first run goes through
 * executeAndSpecialize, which holds the node lock while it decides. It either pushes a cached
 * library onto a chain of Sort0Data entries (state bit 0b1), or, once three entries exist and none
 * accepts the value, drops the chain and switches for good to the uncached library (state bit 0b10
 * plus exclude_). Later calls in execute walk the chain or take the uncached path, and go back to
 * respecialization only when no enabled path fits.
 */
package com.github.brisator.nmsl.builtins.collections;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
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

@GeneratedBy(SLSortBuiltin.class)
public final class SLSortBuiltinFactory implements NodeFactory<SLSortBuiltin> {
    /**
     * Single shared factory, created on the first getInstance call.
     */
    private static SLSortBuiltinFactory instance;
    /**
     * Resolved once for the class and used both to create cached libraries for specific receivers
     * and to fetch uncached ones.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private SLSortBuiltinFactory() {
    }

    @Override
    public Class<SLSortBuiltin> getNodeClass() {
        return SLSortBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // The node has two child expressions, the builtin's first and second argument.
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    @Override
    public SLSortBuiltin createNode(Object... arguments) {
        // Only a single argument is accepted, and it must be an SLExpressionNode array or null; a
        // null array gives a node whose children are both null.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    /**
     * Lazily creates the factory on first use; there is no locking around the null check.
     */
    public static NodeFactory<SLSortBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLSortBuiltinFactory();
        }
        return instance;
    }

    public static SLSortBuiltin create(SLExpressionNode[] arguments) {
        return new SLSortBuiltinNodeGen(arguments);
    }

    @GeneratedBy(SLSortBuiltin.class)
    public static final class SLSortBuiltinNodeGen extends SLSortBuiltin {
        /**
         * Computes the first argument, which is passed to sort unchanged.
         */
        @Child
        private SLExpressionNode arguments0_;
        /**
         * Computes the second argument, the value that cached libraries are matched against.
         */
        @Child
        private SLExpressionNode arguments1_;
        /**
         * Bit 0b1 means the cached library chain is active, bit 0b10 that the uncached library is
         * in use, and 0 that nothing has run yet. It is compilation-final, so compiled code treats
         * it as a constant and must be invalidated before it changes.
         */
        @CompilerDirectives.CompilationFinal
        private int state_;
        /**
         * Bit 0b1 is set once the cached-library path has been given up, which stops
         * executeAndSpecialize from building a chain again.
         */
        @CompilerDirectives.CompilationFinal
        private int exclude_;
        /**
         * Head of the chain of cached libraries; new entries are pushed at the front, so the most
         * recently added receiver is tested first.
         */
        @Child
        private SLSortBuiltinNodeGen.Sort0Data sort0_cache;

        private SLSortBuiltinNodeGen(SLExpressionNode[] arguments) {
            // Arrays shorter than two leave the missing children null.
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        /**
         * The full explode unrolls the chain walk in compiled code; the walk stays bounded because
         * the chain never holds more than three entries.
         */
        @Override
        @ExplodeLoop(
                kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN
        )
        protected Object execute(VirtualFrame frameValue) {
            int state = this.state_;
            Object arguments0Value_ = this.arguments0_.executeGeneric(frameValue);
            Object arguments1Value_ = this.arguments1_.executeGeneric(frameValue);
            if (state != 0) {
                if ((state & 1) != 0) {
                    SLSortBuiltinNodeGen.Sort0Data s1_ = this.sort0_cache;

                    while (s1_ != null) {
                        // The first library that accepts the second value is used; the first value
                        // is not checked here.
                        if (s1_.library_.accepts(arguments1Value_)) {
                            return this.sort(arguments0Value_, arguments1Value_, s1_.library_);
                        }

                        s1_ = s1_.next_;
                    }
                }

                if ((state & 2) != 0) {
                    // Uncached mode skips the chain entirely and does the lookup behind a
                    // boundary.
                    return this.sort1Boundary(state, arguments0Value_, arguments1Value_);
                }
            }

            // No enabled path fits this value, so compiled code is discarded before the node state
            // is changed.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return this.executeAndSpecialize(arguments0Value_, arguments1Value_);
        }

        /**
         * Kept out of compiled code because the uncached library resolves its behaviour on each
         * call.
         */
        @CompilerDirectives.TruffleBoundary
        private Object sort1Boundary(int state, Object arguments0Value_, Object arguments1Value_) {
            // Makes this node the encapsulating node while the uncached library runs, since that
            // library is not adopted into the tree; the previous node is restored in finally.
            Node prev_ = NodeUtil.pushEncapsulatingNode(this);

            try {
                return this.sort(arguments0Value_, arguments1Value_, SLSortBuiltinFactory.INTEROP_LIBRARY_.getUncached(arguments1Value_));
            } finally {
                NodeUtil.popEncapsulatingNode(prev_);
            }
        }

        /**
         * Runs under the node lock so that concurrent threads cannot grow the chain or flip the
         * state twice.
         */
        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value) {
            Lock lock = this.getLock();
            boolean hasLock = true;
            lock.lock();

            try {
                int state = this.state_;
                int exclude = this.exclude_;
                int oldState = state;
                int oldExclude = exclude;
                // Captured so the finally block can tell whether the specialization grew, which
                // checkForPolymorphicSpecialize reports.
                int oldCacheCount = state == 0 ? 0 : this.countCaches();

                try {
                    if (exclude == 0) {
                        int count1_ = 0;
                        SLSortBuiltinNodeGen.Sort0Data s1_ = this.sort0_cache;
                        if ((state & 1) != 0) {
                            // Counts the entries passed so that a full chain is detected; an entry
                            // that accepts the value is reused instead of adding a new one.
                            while (s1_ != null && !s1_.library_.accepts(arguments1Value)) {
                                s1_ = s1_.next_;
                                ++count1_;
                            }
                        }

                        // up to three cached libraries, after that the uncached one is used
                        if (s1_ == null && count1_ < 3) {
                            // insert adopts the new entry into this node, and passing the old head
                            // as next_ makes it the new head. For example, with two entries and a
                            // new receiver, count1_ is 2, so a third entry is added; a fourth
                            // receiver finds count1_ at 3 and falls through to the uncached path.
                            s1_ = super.insert(new SLSortBuiltinNodeGen.Sort0Data(this.sort0_cache));
                            s1_.library_ = s1_.insertAccessor(SLSortBuiltinFactory.INTEROP_LIBRARY_.create(arguments1Value));
                            this.sort0_cache = s1_;
                            this.state_ = state = state | 1;
                        }

                        if (s1_ != null) {
                            // The lock is released before calling sort so that sort runs without
                            // holding it; hasLock tells the outer finally not to unlock again.
                            lock.unlock();
                            hasLock = false;
                            return this.sort(arguments0Value, arguments1Value, s1_.library_);
                        }
                    }

                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);

                    try {
                        // Switching to the uncached library sets the exclude bit so caching is
                        // never tried again. It also drops the chain and clears 0b1 (-2 is ~1)
                        // while setting 0b10, so for example state 1 becomes 2.
                        this.exclude_ = exclude = exclude | 1;
                        this.sort0_cache = null;
                        state &= -2;
                        this.state_ = state = state | 2;
                        lock.unlock();
                        hasLock = false;
                        return this.sort(arguments0Value, arguments1Value, SLSortBuiltinFactory.INTEROP_LIBRARY_.getUncached(arguments1Value));
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                } finally {
                    // Skipped on the very first specialization from the uninitialized state, so
                    // only later changes count as polymorphic growth.
                    if (oldState != 0 || oldExclude != 0) {
                        this.checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
                    }

                }
            } finally {
                if (hasLock) {
                    lock.unlock();
                }

            }
        }

        private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
            int newState = this.state_;
            int newExclude = this.exclude_;
            // Reports when the state bits or exclude bits changed, or when the chain is longer
            // than it was before the lock was taken.
            if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < this.countCaches()) {
                this.reportPolymorphicSpecialize();
            }

        }

        /**
         * Walks the chain, which holds at most three entries given the limit in
         * executeAndSpecialize.
         */
        private int countCaches() {
            int cacheCount = 0;

            for (SLSortBuiltinNodeGen.Sort0Data s1_ = this.sort0_cache; s1_ != null; s1_ = s1_.next_) {
                ++cacheCount;
            }

            return cacheCount;
        }

        public NodeCost getCost() {
            int state = this.state_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else if ((state & state - 1) == 0) {
                SLSortBuiltinNodeGen.Sort0Data s1_ = this.sort0_cache;
                return s1_ == null || s1_.next_ == null ? NodeCost.MONOMORPHIC : NodeCost.POLYMORPHIC;
            } else {
                return NodeCost.POLYMORPHIC;
            }
        }

        @GeneratedBy(SLSortBuiltin.class)
        private static final class Sort0Data extends Node {
            @Child
            SLSortBuiltinNodeGen.Sort0Data next_;
            @Child
            InteropLibrary library_;

            Sort0Data(SLSortBuiltinNodeGen.Sort0Data next_) {
                this.next_ = next_;
            }

            public NodeCost getCost() {
                // Reports no cost of its own because the owning node's getCost already accounts
                // for the chain.
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T node) {
                // Exposes the protected insert so that the outer node can adopt the library as a
                // child of this entry.
                return super.insert(node);
            }

        }
    }
}
