/*
 * Evaluates a receiver, an index and a value child, then passes them to the inherited insert
 * method when the receiver is a java.util.List, along with an InteropLibrary for the index.
 * executeGeneric first tries cached libraries. These sit in a chain of InsertCacheData nodes, and
 * an entry is picked when its library accepts the index. If none fits, the node uses the uncached
 * path when that is active, or otherwise drops to the interpreter, where executeAndSpecialize runs
 * under the node lock. That method either adds a cache entry or, once three exist and none fits,
 * discards the chain and switches for good to an uncached library.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLInsertNode.class)
public final class SLInsertNodeGen extends SLInsertNode {

    /**
     * Resolved once for the class; it creates libraries specialised to one index value for cache
     * entries and returns uncached libraries for the fallback path.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    @Child private SLExpressionNode receiverNode_;
    @Child private SLExpressionNode indexNode_;
    @Child private SLExpressionNode valueNode_;
    /**
     * Bit 0b1 is set while the cache chain is in use, bit 0b10 once the uncached path is chosen,
     * and zero means the node has not run yet. CompilationFinal lets compiled code treat these
     * bits as constants, which is why executeGeneric invalidates compiled code before any change.
     */
    @CompilerDirectives.CompilationFinal private int specializationState_;
    /**
     * Only bit 0b1 is used: once set, the cached path is never taken again, even though the chain
     * has been cleared.
     */
    @CompilerDirectives.CompilationFinal private int excludeState_;
    /**
     * Head of the cache chain; new entries are pushed on the front, so the newest entry is tried
     * first.
     */
    @Child private InsertCacheData insertCache;

    private SLInsertNodeGen(SLExpressionNode receiverNode, SLExpressionNode indexNode, SLExpressionNode valueNode) {
        this.receiverNode_ = receiverNode;
        this.indexNode_ = indexNode;
        this.valueNode_ = valueNode;
    }

    @Override
    @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
    public Object executeGeneric(VirtualFrame frameValue) {
        // The state is read once, so the whole method works from one snapshot.
        int state_ = this.specializationState_;
        // All three children run, in this order, before any type check, so their side effects
        // happen even when the receiver is not a List.
        Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
        Object indexNodeValue_ = this.indexNode_.executeGeneric(frameValue);
        Object valueNodeValue_ = this.valueNode_.executeGeneric(frameValue);
        if (state_ != 0 /* is-active */) {
            if (receiverNodeValue_ instanceof List) {
                List<?> receiverNodeValue__ = (List<?>) receiverNodeValue_;
                if ((state_ & 0b1) != 0 /* is-active insert(List, Object, Object, InteropLibrary) */) {
                    // The walk covers at most three entries and is fully unrolled in compiled code
                    // by the ExplodeLoop annotation.
                    for (InsertCacheData s0_ = this.insertCache; s0_ != null; s0_ = s0_.next_) {
                        if ((s0_.accessor.accepts(indexNodeValue_))) {
                            return insert(receiverNodeValue__, indexNodeValue_, valueNodeValue_, s0_.accessor);
                        }
                    }
                }
                // Bits 0b1 and 0b10 are not both set after the switch to uncached, so this branch
                // serves nodes that have given up caching.
                if ((state_ & 0b10) != 0 /* is-active insert(List, Object, Object, InteropLibrary) */) {
                    return insertBoundary(state_, receiverNodeValue__, indexNodeValue_, valueNodeValue_);
                }
            }
        }
        // Any miss lands here: state zero, a non-List receiver, or an index no entry accepts while
        // the uncached path is off.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(receiverNodeValue_, indexNodeValue_, valueNodeValue_);
    }

    /**
     * TruffleBoundary keeps this uncached call out of compiled code, and the node is pushed as the
     * encapsulating node for the duration and restored in finally.
     */
    @CompilerDirectives.TruffleBoundary
    private Object insertBoundary(int state_, List<?> receiverNodeValue__,
                    Object indexNodeValue_, Object valueNodeValue_) {
        Node prev_ = NodeUtil.pushEncapsulatingNode(this);
        try {
            return insert(receiverNodeValue__, indexNodeValue_, valueNodeValue_, INTEROP_LIBRARY.getUncached(indexNodeValue_));
        } finally {
            NodeUtil.popEncapsulatingNode(prev_);
        }
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        // The result is dropped, but insert still runs for its effect on the list.
        executeGeneric(frameValue);
        return;
    }

    private Object executeAndSpecialize(Object receiverNodeValue, Object indexNodeValue, Object valueNodeValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state_ = this.specializationState_;
        int exclude_ = this.excludeState_;
        int oldState = state_;
        int oldExclude = exclude_;
        // The chain length is taken before any change so checkForPolymorphicSpecialize can tell
        // whether an entry was added; a node in state zero counts as zero without a walk.
        int oldCacheCount = state_ == 0 ? 0 : countCaches();
        try {
            // Non-List receivers are never specialized; the exception carries all three child
            // nodes and their values.
            if (!((receiverNodeValue instanceof List))) {
                throw new UnsupportedSpecializationException(this, new Node[] {this.receiverNode_, this.indexNode_, this.valueNode_}, receiverNodeValue, indexNodeValue, valueNodeValue);
            }
            List<?> receiverNodeValue_ = (List<?>) receiverNodeValue;
            if ((exclude_ & 0b1) == 0 /* is-not excluded insert(List, Object, Object, InteropLibrary) */) {
                int count0_ = 0;
                InsertCacheData s0_ = this.insertCache;
                if ((state_ & 0b1) != 0 /* is-active insert(List, Object, Object, InteropLibrary) */) {
                    // If no entry accepts, count0_ ends equal to the chain length.
                    while (s0_ != null) {
                        if ((s0_.accessor.accepts(indexNodeValue))) {
                            break;
                        }
                        s0_ = s0_.next_;
                        count0_++;
                    }
                }
                if (s0_ == null) {
                    // Limit of three: with three entries and none accepting, count0_ is 3, no
                    // entry is added, s0_ stays null, and control falls through to the uncached
                    // switch below.
                    if (count0_ < (3)) {
                        // insert adopts the new entry into the tree, and the old head becomes its
                        // next_.
                        s0_ = super.insert(new InsertCacheData(this.insertCache));
                        s0_.accessor = s0_.insertAccessor(INTEROP_LIBRARY.create(indexNodeValue));
                        this.insertCache = s0_;
                        this.specializationState_ = state_ = state_ | 0b1;
                    }
                }
                if (s0_ != null) {
                    // The lock is released before the list operation runs; clearing hasLock stops
                    // the outer finally from unlocking a second time.
                    lock.unlock();
                    hasLock = false;
                    return insert(receiverNodeValue_, indexNodeValue, valueNodeValue, s0_.accessor);
                }
            }
            Node prev_ = NodeUtil.pushEncapsulatingNode(this);
            try {
                // The cached path is excluded and its chain dropped, then bit 0b1 is swapped for
                // 0b10: for example, state 0b1 becomes 0b10, and executeGeneric no longer searches
                // any chain.
                this.excludeState_ = exclude_ = exclude_ | 0b1 /* add-excluded insert(List, Object, Object, InteropLibrary) */;
                this.insertCache = null;
                state_ = state_ & 0xfffffffe /* remove-active insert(List, Object, Object, InteropLibrary) */;
                this.specializationState_ = state_ = state_ | 0b10;
                lock.unlock();
                hasLock = false;
                return insert(receiverNodeValue_, indexNodeValue, valueNodeValue, INTEROP_LIBRARY.getUncached(indexNodeValue));
            } finally {
                NodeUtil.popEncapsulatingNode(prev_);
            }
        } finally {
            // Only a node that had already specialized reports; the first specialization from zero
            // does not.
            if (oldState != 0 || oldExclude != 0) {
                checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
            }
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    /**
     * Reports polymorphism when either bit set changed or the chain grew since the snapshot.
     */
    private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
        int newState = this.specializationState_;
        int newExclude = this.excludeState_;
        if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < countCaches()) {
            this.reportPolymorphicSpecialize();
        }
    }

    private int countCaches() {
        int count_ = 0;
        InsertCacheData cache = this.insertCache;
        while (cache != null) {
            count_++;
            cache = cache.next_;
        }
        return count_;
    }

    /**
     * One active bit and at most one cache entry count as monomorphic. For example, state 0b1 with
     * two entries is polymorphic, while state 0b10 with the chain cleared is monomorphic.
     */
    public NodeCost getCost() {
        int state_ = this.specializationState_;
        if (state_ == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            if ((state_ & (state_ - 1)) == 0 /* is-single-active */) {
                InsertCacheData s0_ = this.insertCache;
                if (s0_ == null || s0_.next_ == null) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }
    }

    @GeneratedBy(SLInsertNode.class)
    private static final class InsertCacheData extends Node {

        @Child InsertCacheData next_;
        @Child InteropLibrary accessor;

        InsertCacheData(InsertCacheData next_) {
            this.next_ = next_;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            // Exposes Node.insert so the outer node can adopt the library as a child of this
            // entry.
            return super.insert(node);
        }

    }

    /**
     * The only way to build the node, since the constructor is private.
     */
    public static SLInsertNode create(SLExpressionNode receiverNode, SLExpressionNode indexNode, SLExpressionNode valueNode) {
        return new SLInsertNodeGen(receiverNode, indexNode, valueNode);
    }

}
