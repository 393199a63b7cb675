/*
 * Evaluates a slice expression: three child expressions produce a receiver, a start and an end
 * value, and the inherited slice method gets them along with an interop library for each, the
 * language context and an allocation reporter. executeGeneric dispatches on stateBits. It first
 * tries up to three cached library triples linked through SliceCacheData, then the uncached path.
 * When neither applies, executeAndSpecialize runs under the node lock and either adds a cache
 * entry or switches permanently to uncached libraries. stateBits, excludeBits, slice0Cache and
 * contextReference are shared by these paths and written only while that lock is held.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.concurrent.locks.Lock;

@GeneratedBy(com.github.brisator.nmsl.nodes.expression.SLSliceNode.class)
public final class SLSliceNodeGen extends com.github.brisator.nmsl.nodes.expression.SLSliceNode {

    /**
     * Resolved once for the class. create gives a node-bound library for a cache entry, and
     * getUncached gives a shared library for the uncached path.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    @Node.Child private SLExpressionNode receiverNode;
    @Node.Child private SLExpressionNode start;
    @Node.Child private SLExpressionNode end;
    /**
     * Bit 0 marks the cached path as active and bit 1 the uncached path. They are never set
     * together, and zero means nothing has been specialized yet.
     */
    @CompilationFinal private int stateBits;
    /**
     * Bit 0 is set once the cached path is abandoned; from then on executeAndSpecialize skips the
     * cache search entirely.
     */
    @CompilationFinal private int excludeBits;
    /**
     * Assigned lazily by the first specialization on either path. The fast paths read it without a
     * null check because their state bit is only set after it has been assigned.
     */
    @CompilationFinal private ContextReference<SLContext> contextReference;

    /**
     * Head of a singly linked list. New entries are pushed at the front, so the most recently
     * added combination is tested first.
     */
    @Node.Child private SliceCacheData slice0Cache;

    /**
     * Assigned only when switching to the uncached path, just before bit 1 is set.
     */
    @CompilationFinal private AllocationReporter slice1Reporter;

    private SLSliceNodeGen(SLExpressionNode receiverNode, SLExpressionNode start, SLExpressionNode end) {
        this.receiverNode = receiverNode;
        this.start = start;
        this.end = end;
    }

    @Override
    @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
    public Object executeGeneric(VirtualFrame frameValue) {
        int state_ = this.stateBits;
        // All three children are evaluated before any dispatch, in receiver, start, end order, so
        // their side effects happen once even when specialization follows.
        Object receiverNodeValue_ = this.receiverNode.executeGeneric(frameValue);
        Object startValue_ = this.start.executeGeneric(frameValue);
        Object endValue_ = this.end.executeGeneric(frameValue);
        if (state_ != 0 /* is-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */) {
            if ((state_ & 0b1) != 0 /* is-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */) {
                for (SliceCacheData s0_ = this.slice0Cache; s0_ != null; s0_ = s0_.next) {
                    // An entry matches only if each of its three libraries accepts its own value;
                    // a receiver match alone is not enough.
                    if ((s0_.library.accepts(receiverNodeValue_)) && (s0_.starts.accepts(startValue_)) && (s0_.ends.accepts(endValue_))) {
                        return slice(receiverNodeValue_, startValue_, endValue_, s0_.library, s0_.starts, s0_.ends, this.contextReference.get(), s0_.reporter);
                    }
                }
            }
            if ((state_ & 0b10) != 0 /* is-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */) {
                return slice1Boundary(state_, receiverNodeValue_, startValue_, endValue_);
            }
        }
        // No active path handled these values, so compiled code is invalidated before the state
        // changes.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(receiverNodeValue_, startValue_, endValue_);
    }

    @TruffleBoundary
    private Object slice1Boundary(int state, Object receiverNodeValue, Object startValue, Object endValue) {
        Node prev = NodeUtil.pushEncapsulatingNode(this);
        try {
            return slice(receiverNodeValue, startValue, endValue, INTEROP_LIBRARY.getUncached(receiverNodeValue), INTEROP_LIBRARY.getUncached(startValue), INTEROP_LIBRARY.getUncached(endValue), this.contextReference.get(), this.slice1Reporter);
        } finally {
            NodeUtil.popEncapsulatingNode(prev);
        }
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        // The result is discarded, but the full slice still runs, including any specialization.
        executeGeneric(frameValue);
    }

    private Object executeAndSpecialize(Object receiverNodeValue, Object startValue, Object endValue) {
        // The lock guards the reads and writes of the state fields. It is released before slice is
        // called, and hasLock tells the outer finally whether it must still unlock.
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state_ = this.stateBits;
        int exclude_ = this.excludeBits;
        int oldState_ = state_;
        int oldExclude_ = exclude_;
        // Kept so that growth of the list can be reported as polymorphism afterwards.
        int oldCacheCount_ = state_ == 0 ? 0 : countCaches();
        try {
            if (exclude_ == 0) {
                int count0_ = 0;
                SliceCacheData cache = this.slice0Cache;
                if ((state_ & 0b1) != 0 /* is-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */) {
                    while (cache != null) {
                        if ((cache.library.accepts(receiverNodeValue)) && (cache.starts.accepts(startValue)) && (cache.ends.accepts(endValue))) {
                            break;
                        }
                        cache = cache.next;
                        // Ends as the number of entries that rejected the values, or stops early
                        // at an accepting one.
                        count0_++;
                    }
                }
                // Example: three entries, none accepting, gives count0_ 3, so nothing is added and
                // control falls through to the uncached path. Once excludeBits is nonzero, this
                // whole block is skipped.
                if (cache == null && count0_ < (3)) {
                    // insert adopts the entry as a child of this node before its libraries are
                    // adopted by the entry. stateBits gains bit 0 only after slice0Cache points at
                    // the entry.
                    cache = super.insert(new SliceCacheData(this.slice0Cache));
                    cache.library = cache.insertAccessor(INTEROP_LIBRARY.create(receiverNodeValue));
                    cache.starts = cache.insertAccessor(INTEROP_LIBRARY.create(startValue));
                    cache.ends = cache.insertAccessor(INTEROP_LIBRARY.create(endValue));
                    ContextReference<SLContext> contextReference1 = this.contextReference;
                    if (contextReference1 == null) {
                        this.contextReference = contextReference1 = super.lookupContextReference(SLLanguage.class);
                    }
                    // Each entry keeps the reporter of the context current when it was created.
                    cache.reporter = (contextReference1.get()).getAllocationReporter();
                    this.slice0Cache = cache;
                    this.stateBits = state_ = state_ | 0b1 /* add-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */;
                }
                if (cache != null) {
                    lock.unlock();
                    hasLock = false;
                    return slice(receiverNodeValue, startValue, endValue, cache.library, cache.starts, cache.ends, this.contextReference.get(), cache.reporter);
                }
            }
            Node prev = NodeUtil.pushEncapsulatingNode(this);
            try {
                ContextReference<SLContext> contextReference2 = this.contextReference;
                if (contextReference2 == null) {
                    this.contextReference = contextReference2 = super.lookupContextReference(SLLanguage.class);
                }
                this.slice1Reporter = (contextReference2.get()).getAllocationReporter();
                // Dropping the list and bit 0 while setting bit 1 keeps the two active bits apart,
                // and the exclusion bit prevents the cache from ever being rebuilt.
                this.excludeBits = exclude_ = exclude_ | 0b1 /* add-excluded slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */;
                this.slice0Cache = null;
                state_ = state_ & 0xfffffffe /* remove-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */;
                this.stateBits = state_ = state_ | 0b10 /* add-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */;
                lock.unlock();
                hasLock = false;
                return slice(receiverNodeValue, startValue, endValue, INTEROP_LIBRARY.getUncached(receiverNodeValue), INTEROP_LIBRARY.getUncached(startValue), INTEROP_LIBRARY.getUncached(endValue), contextReference2.get(), this.slice1Reporter);
            } finally {
                NodeUtil.popEncapsulatingNode(prev);
            }
        } finally {
            // Only reported when the node was already specialized before this call; a first
            // specialization from a zero state is not reported.
            if (oldState_ != 0 || oldExclude_ != 0) {
                checkForPolymorphicSpecialize(oldState_, oldExclude_, oldCacheCount_);
            }
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    private void checkForPolymorphicSpecialize(int oldState_, int oldExclude_, int oldCacheCount_) {
        int newState_ = this.stateBits;
        int newExclude_ = this.excludeBits;
        // Reports if any state or exclusion bit changed, or the list grew, for example from one
        // entry to two.
        if ((oldState_ ^ newState_) != 0 || (oldExclude_ ^ newExclude_) != 0 || (oldCacheCount_ < countCaches())) {
            reportPolymorphicSpecialize();
        }
    }

    private int countCaches() {
        int count = 0;
        SliceCacheData cache = this.slice0Cache;
        while (cache != null) {
            cache = cache.next;
            count++;
        }
        return count;
    }

    @Override
    public NodeCost getCost() {
        int state_ = this.stateBits;
        // state_ & (state_ - 1) is zero exactly when a single bit is set. With bit 0 set and two
        // entries linked, the result is still POLYMORPHIC.
        if (state_ == 0) {
            return NodeCost.UNINITIALIZED;
        } else if ((state_ & (state_ - 1)) == 0  /* is-single-active slice(Object, Object, Object, InteropLibrary, InteropLibrary, InteropLibrary, SLContext, AllocationReporter) */) {
            SliceCacheData slice0Cache_ = this.slice0Cache;
            if ((slice0Cache_ == null || slice0Cache_.next == null)) {
                return NodeCost.MONOMORPHIC;
            } else {
                return NodeCost.POLYMORPHIC;
            }
        }
        return NodeCost.POLYMORPHIC;
    }

    public static SLSliceNode create(SLExpressionNode receiverNode, SLExpressionNode start, SLExpressionNode end) {
        // Only the children are set here. All state starts at zero, so the first execution always
        // specializes.
        return new SLSliceNodeGen(receiverNode, start, end);
    }

    @GeneratedBy(com.github.brisator.nmsl.nodes.expression.SLSliceNode.class)
    private static final class SliceCacheData extends Node {

        @Node.Child SliceCacheData next;
        @Node.Child InteropLibrary library;
        @Node.Child InteropLibrary starts;
        @Node.Child InteropLibrary ends;
        @CompilationFinal AllocationReporter reporter;

        SliceCacheData(SliceCacheData next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            // Reports NONE so the entry itself does not affect the cost of the enclosing node.
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            // Exposes the protected insert so the outer node can adopt libraries as children of
            // this entry rather than of itself.
            return super.insert(node);
        }

    }
}
