/*
 * Builds the executable node for SLToIntNode and specializes how its argument is handed to toInt.
 * The factory creates SLToIntNodeGen from an argument array, and only the first element becomes
 * the child expression. Each execute evaluates that child, then calls toInt with an InteropLibrary
 * taken from a linked list of at most three cached libraries, or with the uncached library once
 * that list would overflow. Bits in state_ record which path is active, and a bit in exclude_
 * records that the cached path was given up. Changes happen in executeAndSpecialize under the node
 * lock, after compiled code is invalidated.
 */
package com.github.brisator.nmsl.builtins;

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

@GeneratedBy(SLToIntNode.class)
public final class SLToIntNodeFactory implements NodeFactory<SLToIntNode> {

    @Override
    public Class<SLToIntNode> getNodeClass() {
        return SLToIntNode.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(
                com.github.brisator.nmsl.nodes.SLExpressionNode.class);
    }

    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(
                Arrays.asList(
                        SLExpressionNode[].class));
    }

    @Override
    public SLToIntNode createNode(Object... arguments) {
        // A null argument is accepted too, and it yields a node whose child is null.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        }
        throw new IllegalArgumentException("Invalid create signature.");
    }

    /**
     * Created lazily by the first getInstance call and then returned on every later call.
     */
    private static SLToIntNodeFactory instance;

    public static NodeFactory<SLToIntNode> getInstance() {
        if (instance == null) {
            instance = new SLToIntNodeFactory();
        }
        return instance;
    }

    public static com.github.brisator.nmsl.builtins.SLToIntNode create(
            com.github.brisator.nmsl.nodes.SLExpressionNode[] arguments) {
        return new SLToIntNodeGen(arguments);
    }

    private SLToIntNodeFactory() {
    }

    @GeneratedBy(SLToIntNode.class)
    public static final class SLToIntNodeGen extends SLToIntNode {

        @Child
        private SLExpressionNode arguments0_;

        /**
         * Bit 0b1 means cached libraries are in use, bit 0b10 means the uncached library is in
         * use, and 0 means the node has not run yet.
         */
        @CompilerDirectives.CompilationFinal
        private int state_;
        /**
         * Bit 0b1 marks the cached path as permanently given up, so executeAndSpecialize skips it.
         */
        @CompilerDirectives.CompilationFinal
        private int exclude_;
        @Child
        private SLToIntNodeGen.ToInt0Data toInt0_cache;

        @GeneratedBy(SLToIntNode.class)
        private static final class ToInt0Data extends Node {

            @Child
            InteropLibrary numbers_;
            @Child
            SLToIntNodeGen.ToInt0Data next_;

            ToInt0Data(SLToIntNodeGen.ToInt0Data next_) {
                this.next_ = next_;
            }

            <T extends Node> T insertAccessor(T node) {
                // Exposes the protected insert so the outer node can adopt the library as a child
                // of this entry.
                return super.insert(node);
            }

            @Override
            public NodeCost getCost() {
                // Entries report no cost of their own, so the outer node's getCost decides the
                // node's cost alone.
                return NodeCost.NONE;
            }
        }

        private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

        private SLToIntNodeGen(SLExpressionNode[] arguments) {
            this.arguments0_ = arguments != null && arguments.length > 0 ? arguments[0] : null;
        }

        @Override
        @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        protected Object execute(VirtualFrame frameValue) {
            // Read once, so every check in this call works from the same snapshot even if
            // specialization changes state_ meanwhile.
            final int state = state_;
            Object argumentValue_ = this.arguments0_.executeGeneric(frameValue);

            if (state != 0 /* is-active */) {
                if ((state & 0b1) != 0 /* is-active ToInt(Object, InteropLibrary) */) {
                    // The loop is fully unrolled when compiled, which works because the list never
                    // grows beyond three entries.
                    for (SLToIntNodeGen.ToInt0Data s0_ = this.toInt0_cache; s0_ != null; s0_ = s0_.next_) {
                        if (s0_.numbers_.accepts(argumentValue_)) {
                            return this.toInt(argumentValue_, s0_.numbers_);
                        }
                    }
                }
                // Reached when no cached entry accepts the value, or when only the uncached path
                // is active.
                if ((state & 0b10) != 0 /* is-active ToInt(Object, InteropLibrary) */) {
                    return toInt1Boundary(state, argumentValue_);
                }
            }
            // No active path fits this value, so compiled code is dropped before the node tree is
            // changed.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue_);
        }

        @CompilerDirectives.TruffleBoundary
        private Object toInt1Boundary(int state, Object argumentValue_) {
            // Makes this node the location that uncached library calls report, and it is restored
            // in finally.
            Node prev_ = NodeUtil.pushEncapsulatingNode(this);
            try {
                return this.toInt(argumentValue_, INTEROP_LIBRARY_.getUncached(argumentValue_));
            } finally {
                NodeUtil.popEncapsulatingNode(prev_);
            }
        }

        private int executeAndSpecialize(Object argumentValue_) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = state_;
            int exclude = exclude_;
            int oldState = state;
            int oldExclude = exclude;
            // Counted before any change so checkForPolymorphicSpecialize can tell whether the
            // cache grew.
            int oldCacheCount = state == 0 ? 0 : countCaches();
            try {
                if ((exclude & 0b1) == 0 /* is-not-excluded ToInt(Object, InteropLibrary) */) {
                    int count1_ = 0;
                    SLToIntNodeGen.ToInt0Data s0_ = this.toInt0_cache;
                    // Another thread may have added a matching entry before the lock was taken, so
                    // existing entries are searched first and reused.
                    if ((state & 0b1) != 0 /* is-active ToInt(Object, InteropLibrary) */) {
                        while (s0_ != null) {
                            if (s0_.numbers_.accepts(argumentValue_)) {
                                break;
                            }
                            s0_ = s0_.next_;
                            count1_++;
                        }
                    }
                    if (s0_ == null) {
                        // at most three cached libraries before falling back to the uncached one
                        if (count1_ < 3) {
                            // The new entry is put at the front of the list, and insert adopts it
                            // into the tree.
                            s0_ = super.insert(new SLToIntNodeGen.ToInt0Data(this.toInt0_cache));
                            s0_.numbers_ = s0_.insertAccessor(INTEROP_LIBRARY_.create(argumentValue_));
                            this.toInt0_cache = s0_;
                            // Set only after the entry and its library are in place, so the fast
                            // path never sees the bit before a usable cache.
                            state_ = state = state | 0b1 /* add-active ToInt(Object, InteropLibrary) */;
                        }
                    }
                    if (s0_ != null) {
                        // toInt runs after the unlock, and hasLock = false keeps the finally block
                        // from unlocking a second time.
                        lock.unlock();
                        hasLock = false;
                        return this.toInt(argumentValue_, s0_.numbers_);
                    }
                }
                {
                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        {
                            // A fourth distinct library lands here: for example, state 0b1 with
                            // three entries becomes state 0b10, exclude becomes 0b1, and the cache
                            // is dropped, so every later value goes through the uncached library.
                            exclude_ = exclude = exclude | 0b1 /* add-excluded ToInt(Object, InteropLibrary) */;
                            toInt0_cache = null;
                            state = state & 0xfffffffe /* remove-active ToInt(Object, InteropLibrary) */;
                            state_ = state = state | 0b10 /* add-active ToInt(Object, InteropLibrary) */;
                            lock.unlock();
                            hasLock = false;
                            return this.toInt(argumentValue_, INTEROP_LIBRARY_.getUncached(argumentValue_));
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                }
            } finally {
                // Skipped on the node's first specialization, and a later one reports polymorphism
                // only if state, exclude or the cache count changed.
                if (oldState != 0 || oldExclude != 0) {
                    checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
                }
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
            int newState = this.state_;
            int newExclude = this.exclude_;
            if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < countCaches()) {
                this.reportPolymorphicSpecialize();
            }
        }

        private int countCaches() {
            int cacheCount = 0;
            for (SLToIntNodeGen.ToInt0Data s0_ = this.toInt0_cache; s0_ != null; s0_ = s0_.next_) {
                cacheCount++;
            }
            return cacheCount;
        }

        @Override
        public NodeCost getCost() {
            int state = this.state_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // True when exactly one bit is set, for example 0b10 & 0b01 = 0, while 0b11 & 0b10
                // = 0b10 fails the test.
                if ((state & (state - 1)) == 0 /* is-single-active  */) {
                    // One cache entry, or the uncached path alone, counts as monomorphic, while
                    // two or more entries make the node polymorphic.
                    if (!(toInt0_cache != null && (toInt0_cache.next_ != null))) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }
    }
}
