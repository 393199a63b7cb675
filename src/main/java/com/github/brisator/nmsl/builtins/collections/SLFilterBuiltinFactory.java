/*
 * Builds and runs a node that evaluates two child expressions and calls filter with both values,
 * the language context, an allocation reporter and an interop library for the second value.
 * stateBits bit 0 marks a cache list of up to three library entries as active, and bit 1 marks an
 * uncached boundary path. excludeBits bit 0 keeps the cache from coming back once it has been
 * dropped. execute tries the cache and then the boundary path. Otherwise executeAndSpecialize
 * changes state under the node lock, looks up the context reference on first use and makes the
 * call.
 */
package com.github.brisator.nmsl.builtins.collections;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleLanguage.ContextReference;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.ExplodeLoop.LoopExplosionKind;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.Node.Child;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLFilterBuiltin.class)
public final class SLFilterBuiltinFactory implements NodeFactory<SLFilterBuiltin> {

    private SLFilterBuiltinFactory() {
    }

    public Class<SLFilterBuiltin> getNodeClass() {
        return SLFilterBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    @Override
    public SLFilterBuiltin createNode(Object... arguments) {
        // Only a single argument is accepted, and it must be null or an array of expression nodes.
        // A null array yields a node with both children unset.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        }
        throw new IllegalArgumentException("Invalid create signature.");
    }

    public static NodeFactory<SLFilterBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLFilterBuiltinFactory();
        }
        return instance;
    }

    public static SLFilterBuiltin create(SLExpressionNode[] arguments) {
        return new SLFilterBuiltinNodeGen(arguments);
    }

    /**
     * Shared by all nodes. Cache entries use create(second), and the boundary path uses
     * getUncached(second).
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_FACTORY = LibraryFactory.resolve(InteropLibrary.class);

    private static SLFilterBuiltinFactory instance;

    @GeneratedBy(SLFilterBuiltin.class)
    public static final class SLFilterBuiltinNodeGen extends SLFilterBuiltin {

        @Child private SLExpressionNode firstNode_;
        @Child private SLExpressionNode secondNode_;

        @CompilationFinal private int stateBits;
        @CompilationFinal private int excludeBits;

        /**
         * Set on the first specialization and never cleared. Both fast paths read it, and they can
         * only run after some state bit has been set, which happens after this field is filled.
         */
        @CompilationFinal private ContextReference<SLContext> languageContextReference;

        /**
         * Newest-first list of at most three entries, selected by whether the entry's library
         * accepts the second value.
         */
        @Child private FilterCacheEntry filterCache;

        /**
         * Reporter used by the boundary path. It is stored just before bit 1 is turned on.
         */
        @CompilationFinal private AllocationReporter boundaryReporter;

        private SLFilterBuiltinNodeGen(SLExpressionNode[] children) {
            this.firstNode_ = children != null && 0 < children.length ? children[0] : null;
            this.secondNode_ = children != null && 1 < children.length ? children[1] : null;
        }

        @Override
        @ExplodeLoop(kind = LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        protected Object execute(VirtualFrame frameValue) {
            int state = stateBits;
            Object first = this.firstNode_.executeGeneric(frameValue);
            Object second = this.secondNode_.executeGeneric(frameValue);
            // Only the second value selects a cache entry; the first value plays no part in the
            // lookup.
            if (state != 0 /* is-active */) {
                if ((state & 0b1) != 0 /* is-active filter(Object, Object, SLContext, AllocationReporter, InteropLibrary) */) {
                    for (FilterCacheEntry s = this.filterCache; s != null; s = s.next_) {
                        if (s.library.accepts(second)) {
                            return filter(first, second, this.languageContextReference.get(), s.reporter, s.library);
                        }
                    }
                }
                // The boundary path takes any second value, so once it is active execute never
                // reaches specialization again.
                if ((state & 0b10) != 0 /* is-active filterBoundary */) {
                    return filterBoundary(state, first, second);
                }
            }
            // No active form fitted, so compiled code is invalidated and the state is updated
            // before the call.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(first, second);
        }

        @TruffleBoundary
        private Object filterBoundary(int state, Object first, Object second) {
            Node prev = NodeUtil.pushEncapsulatingNode(this);
            try {
                // Uses an uncached library for the current second value together with the reporter
                // stored when the boundary path was chosen.
                return filter(first, second, languageContextReference.get(), boundaryReporter, INTEROP_LIBRARY_FACTORY.getUncached(second));
            } finally {
                NodeUtil.popEncapsulatingNode(prev);
            }
        }

        private Object executeAndSpecialize(Object first, Object second) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                int state = stateBits;
                int exclude = excludeBits;
                int oldState = state;
                int oldExclude = exclude;
                // Taken before any change so checkForPolymorphicSpecialize can tell whether an
                // entry was added.
                int oldCacheCount = state == 0 ? 0 : countCaches();
                try {
                    if ((exclude & 0b1) == 0) {
                        int count1_ = 0;
                        FilterCacheEntry current = filterCache;
                        if ((state & 0b1) != 0 /* is-active */) {
                            // Walks the list looking for an entry that accepts second, counting
                            // the entries passed over.
                            while (current != null) {
                                if (current.library.accepts(second)) {
                                    break;
                                }
                                current = current.next_;
                                count1_++;
                            }
                        }
                        // An entry is added only when none accepted and fewer than three exist.
                        // For example, a fourth kind of second value, after three rejections,
                        // finds count1_ at 3 and goes to the boundary path.
                        if (current == null && count1_ < 3) {
                            current = this.insert(new FilterCacheEntry(filterCache));
                            ContextReference<SLContext> contextReference_ = this.languageContextReference;
                            // The context reference is looked up once and kept for every later
                            // execution.
                            if (contextReference_ == null) {
                                this.languageContextReference = contextReference_ = super.lookupContextReference(SLLanguage.class);
                            }
                            // The reporter from the current context is stored in the entry before
                            // the entry becomes the list head.
                            current.reporter = contextReference_.get().getAllocationReporter();
                            current.library = current.insertAccessor(INTEROP_LIBRARY_FACTORY.create(second));
                            this.filterCache = current;
                            state = state | 0b1 /* add-active filter(Object, Object, SLContext, AllocationReporter, InteropLibrary) */;
                            this.stateBits = state;
                        }
                        if (current != null) {
                            lock.unlock();
                            hasLock = false;
                            return filter(first, second, this.languageContextReference.get(), current.reporter, current.library);
                        }
                    }
                    {
                        // Boundary setup stores the reporter, sets the exclude bit, drops the
                        // cache list and clears bit 0 before setting bit 1, so the state becomes
                        // exactly 0b10.
                        Node prev = NodeUtil.pushEncapsulatingNode(this);
                        try {
                            ContextReference<SLContext> contextReference__ = this.languageContextReference;
                            if (contextReference__ == null) {
                                this.languageContextReference = contextReference__ = super.lookupContextReference(SLLanguage.class);
                            }
                            this.boundaryReporter = contextReference__.get().getAllocationReporter();
                            exclude |= 0b1 /* add-exclude filter(Object, Object, SLContext, AllocationReporter, InteropLibrary) */;
                            this.excludeBits = exclude;
                            filterCache = null;
                            state = state & 0xfffffffe /* remove-active filter(Object, Object, SLContext, AllocationReporter, InteropLibrary) */;
                            state = state | 0b10 /* add-active filterBoundary */;
                            this.stateBits = state;
                            // The lock is released before filter runs, so the call is not made
                            // while holding it. hasLock stops the outer finally from unlocking a
                            // second time.
                            lock.unlock();
                            hasLock = false;
                            return filter(first, second, contextReference__.get(), boundaryReporter, INTEROP_LIBRARY_FACTORY.getUncached(second));
                        } finally {
                            NodeUtil.popEncapsulatingNode(prev);
                        }
                    }
                } finally {
                    // Only a node that had already specialized reports, so the first step away
                    // from state zero is not counted as polymorphic.
                    if (oldState != 0 || oldExclude != 0 /* is-active */) {
                        checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
                    }
                }
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
            int newState = this.stateBits;
            int newExclude = this.excludeBits;
            // A change to either bitmask, or a longer cache list, counts as a polymorphic
            // transition.
            if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < this.countCaches()) {
                this.reportPolymorphicSpecialize();
            }
        }

        private int countCaches() {
            int cacheCount = 0;
            for (FilterCacheEntry c = filterCache; c != null; c = c.next_) {
                cacheCount++;
            }
            return cacheCount;
        }

        public NodeCost getCost() {
            int state = stateBits;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // Exactly one set bit together with at most one cache entry means monomorphic; any
                // other nonzero state is polymorphic.
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    FilterCacheEntry cache0 = this.filterCache;
                    if (cache0 == null || cache0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @GeneratedBy(SLFilterBuiltin.class)
        private static final class FilterCacheEntry extends Node {

            @Child FilterCacheEntry next_;
            @CompilationFinal AllocationReporter reporter;
            @Child InteropLibrary library;

            FilterCacheEntry(FilterCacheEntry next) {
                this.next_ = next;
            }

            public NodeCost getCost() {
                // Entries report NONE so that they do not add to the node's cost.
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T node) {
                // Exposes Node.insert so the outer node can adopt the library as a child of this
                // entry.
                return super.insert(node);
            }
        }
    }
}
