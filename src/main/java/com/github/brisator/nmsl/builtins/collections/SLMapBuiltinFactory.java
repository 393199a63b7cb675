/*
 * Builds and runs the node for the map builtin. Each call evaluates two child expressions, then
 * calls map with both values and an InteropLibrary chosen for the second value, the callable. Up
 * to three libraries are cached in a chain, and each one is selected by accepting the callable. A
 * callable that fits none of them once three exist clears the chain and puts the node into a
 * permanent uncached mode reached through a boundary call. stateBits and exclude record the mode
 * and change only under the node lock.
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

@GeneratedBy(SLMapBuiltin.class)
public final class SLMapBuiltinFactory implements NodeFactory<SLMapBuiltin> {

    /**
     * Resolved once for the class; it creates cached libraries for callables and supplies the
     * uncached one for the fallback.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private SLMapBuiltinFactory() {
    }

    @Override
    public Class<SLMapBuiltin> getNodeClass() {
        return SLMapBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // Two children, evaluated in execute in this order.
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(
                Arrays.asList(new Class<?>[]{SLExpressionNode[].class}));
    }

    @Override
    public SLMapBuiltin createNode(Object... arguments) {
        // A null array is accepted here, and the constructor then leaves both children null.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        }
        throw new IllegalArgumentException("Invalid create signature.");
    }

    public static NodeFactory<SLMapBuiltin> getInstance() {
        // Lazy creation without synchronization.
        if (instance == null) {
            instance = new SLMapBuiltinFactory();
        }
        return instance;
    }

    private static SLMapBuiltinFactory instance;

    public static SLMapBuiltin create(SLExpressionNode[] arguments) {
        return new SLMapBuiltinNodeGen(arguments);
    }

    // ----------------------------------------------- Implementation ----------------------------------------------

    @GeneratedBy(SLMapBuiltin.class)
    public static final class SLMapBuiltinNodeGen extends SLMapBuiltin {

        @Child
        private SLExpressionNode firstArgument_;
        @Child
        private SLExpressionNode secondArgument_;
        /**
         * Bit 0b1 means cached libraries are in use; bit 0b10 means the uncached fallback is in
         * use.
         */
        @CompilerDirectives.CompilationFinal
        private int stateBits;
        /**
         * Bit 0b1 set here blocks any further cache entries.
         */
        @CompilerDirectives.CompilationFinal
        private int exclude;
        /**
         * Head of the cache chain, with the most recently added library first.
         */
        @Child
        private MapCache mapCache;

        private SLMapBuiltinNodeGen(SLExpressionNode[] arguments) {
            this.firstArgument_ = ((arguments != null && 0 < arguments.length) ? (arguments[0]) : null);
            this.secondArgument_ = ((arguments != null && 1 < arguments.length) ? (arguments[1]) : null);
        }

        @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        @Override
        protected Object execute(VirtualFrame frameValue) {
            int state = stateBits;
            // Both children are evaluated before any dispatch, so a specializing call still sees
            // their side effects exactly once.
            Object firstValue_ = firstArgument_.executeGeneric(frameValue);
            Object secondValue_ = secondArgument_.executeGeneric(frameValue);
            if (state != 0 /* is-active map(Object, Object, InteropLibrary) */) {
                if ((state & 0b1) != 0 /* is-state_0 map(Object, Object, InteropLibrary) */) {
                    MapCache s0_ = mapCache;
                    // With the loop exploded, at most three accepts tests are emitted in compiled
                    // code.
                    while (s0_ != null) {
                        if ((s0_.library.accepts(secondValue_))) {
                            return map(firstValue_, secondValue_, s0_.library);
                        }
                        s0_ = s0_.next;
                    }
                }
                if ((state & 0b10) != 0 /* is-state_0 map(Object, Object, InteropLibrary) */) {
                    // Once in uncached mode, every call goes here, whatever the callable is.
                    return mapBoundary(state, firstValue_, secondValue_);
                }
            }
            // Either the node is fresh or no cached library accepts this callable; compiled code
            // is invalidated before the rewrite.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(firstValue_, secondValue_);
        }

        @CompilerDirectives.TruffleBoundary
        private Object mapBoundary(int state, Object firstValue, Object secondValue) {
            Node prev = NodeUtil.pushEncapsulatingNode(this);
            try {
                return map(firstValue, secondValue, INTEROP_LIBRARY_.getUncached(secondValue));
            } finally {
                NodeUtil.popEncapsulatingNode(prev);
            }
        }

        private Object executeAndSpecialize(Object firstValue_, Object secondValue_) {
            // Rewrites happen only while holding the node lock, so concurrent first calls cannot
            // both add entries.
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = stateBits;
            int exclude = this.exclude;
            int oldState = state;
            int oldExclude = exclude;
            // Recorded to detect whether this call adds an entry.
            int oldCacheCount = (state == 0) ? (0) : countCaches();
            try {
                if (exclude == 0) {
                    int count0_ = 0;
                    MapCache s0_ = this.mapCache;
                    // The chain is walked only while bit 0b1 is on; count0_ ends as the number of
                    // entries that rejected the callable.
                    if ((state & 0b1) != 0) {
                        while (s0_ != null) {
                            if ((s0_.library.accepts(secondValue_))) {
                                break;
                            }
                            s0_ = s0_.next;
                            count0_++;
                        }
                    }
                    // A new entry is added only while fewer than three rejected. Example: with
                    // three cached libraries all rejecting, count0_ is 3 and the code falls
                    // through to the uncached path.
                    if (s0_ == null && count0_ < 3) {
                        // The new entry goes in front of the old head.
                        s0_ = super.insert(new MapCache(mapCache));
                        s0_.library = s0_.insertAccessor((INTEROP_LIBRARY_.create(secondValue_)));
                        mapCache = s0_;
                        stateBits = state |= 0b1 /* add-active map(Object, Object, InteropLibrary) */;
                    }
                    // The lock is dropped before map runs, so the callable does not run while it
                    // is held.
                    if (s0_ != null) {
                        {
                            hasLock = false;
                            lock.unlock();
                            return map(firstValue_, secondValue_, s0_.library);
                        }
                    }
                }
                {
                    Node prev = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        {
                            // Example: a fourth distinct kind of callable sets exclude, discards
                            // the chain and turns state 0b1 into 0b10, so later calls use
                            // mapBoundary.
                            this.exclude = exclude |= 0b1 /* add-exclude map(Object, Object, InteropLibrary) */;
                            this.mapCache = null;
                            stateBits = state = (state & 0xfffffffe /* remove-active  */) | 0b10 /* add-state_0 map(Object, Object, InteropLibrary) */;
                            {
                                hasLock = false;
                                lock.unlock();
                                return map(firstValue_, secondValue_, INTEROP_LIBRARY_.getUncached(secondValue_));
                            }
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev);
                    }
                }
            } finally {
                // A node specializing for the first time is not reported.
                if (oldState != 0 || oldExclude != 0) {
                    checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
                }
                // hasLock is false once a return path has unlocked; an exception before that point
                // unlocks here.
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
            int newState = stateBits;
            int newExclude = exclude;
            // Reports when the state bits or the exclude bits differ, or when the chain grew.
            if ((((oldState ^ newState))) != 0 || (((oldExclude ^ newExclude))) != 0 || (oldCacheCount < countCaches())) {
                reportPolymorphicSpecialize();
            }
        }

        private int countCaches() {
            int cache0Count_ = 0;
            {
                MapCache cache0Cache_ = mapCache;
                while (cache0Cache_ != null) {
                    cache0Count_++;
                    cache0Cache_ = cache0Cache_.next;
                }
            }
            return cache0Count_;
        }

        @Override
        public NodeCost getCost() {
            int state = stateBits;
            if (state == 0 /* is-not-active  */) {
                return NodeCost.UNINITIALIZED;
            }
            // True when exactly one state bit is set. Example: 0b1 with a single entry gives
            // MONOMORPHIC, while 0b1 with two entries gives POLYMORPHIC.
            if (((state & (state - 0b1))) == 0 /* is-single-active  */) {
                MapCache cache0Cache_ = mapCache;
                if (cache0Cache_ == null || (cache0Cache_.next == null)) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        @GeneratedBy(SLMapBuiltin.class)
        private static final class MapCache extends Node {

            @Child
            MapCache next;
            @Child
            InteropLibrary library;

            MapCache(MapCache next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T accessor) {
                // Exposes the protected insert so the outer node can adopt the library under this
                // entry.
                return super.insert(accessor);
            }
        }
    }
}
