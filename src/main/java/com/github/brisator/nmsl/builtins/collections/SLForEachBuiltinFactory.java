/*
 * Builds and runs the node for the forEach builtin. Each call evaluates two child expressions,
 * then passes both values, the language context and an InteropLibrary for the second value to
 * forEach. The node keeps a chain of up to three cached libraries, each chosen by whether it
 * accepts the second value. When a value fits none of them and three already exist, the chain is
 * dropped and the node switches for good to an uncached library reached through a boundary call.
 * stateBits records which path is active, and exclude stops any new cache entry; both change only
 * under the node lock.
 */
package com.github.brisator.nmsl.builtins.collections;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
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

@GeneratedBy(SLForEachBuiltin.class)
public final class SLForEachBuiltinFactory implements NodeFactory<SLForEachBuiltin> {

    /**
     * Resolved once for the class; it creates the per-value cached libraries and supplies the
     * uncached library for the fallback path.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private SLForEachBuiltinFactory() {
    }

    @Override
    public Class<SLForEachBuiltin> getNodeClass() {
        return SLForEachBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // One entry per child expression, matching firstArgument_ and secondArgument_, which
        // execute evaluates in that order.
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        // The only accepted constructor shape is a single SLExpressionNode array.
        return Arrays.asList(
                Arrays.asList(new Class<?>[]{SLExpressionNode[].class}));
    }

    @Override
    public SLForEachBuiltin createNode(Object... arguments) {
        // A null array passes this check, and the constructor then leaves both children null.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        }
        throw new IllegalArgumentException("Invalid create signature.");
    }

    public static NodeFactory<SLForEachBuiltin> getInstance() {
        // Created lazily on first call, without synchronization.
        if (instance == null) {
            instance = new SLForEachBuiltinFactory();
        }
        return instance;
    }

    private static SLForEachBuiltinFactory instance;

    public static SLForEachBuiltin create(SLExpressionNode[] arguments) {
        return new SLForEachBuiltinNodeGen(arguments);
    }

    // ----------------------------------------------- Implementation ----------------------------------------------

    @GeneratedBy(SLForEachBuiltin.class)
    public static final class SLForEachBuiltinNodeGen extends SLForEachBuiltin {

        /**
         * Evaluated first; its value is passed to forEach but plays no part in choosing a
         * specialization.
         */
        @Child
        private SLExpressionNode firstArgument_;
        /**
         * Its value decides dispatch, since every cached library is tested with accepts on it.
         */
        @Child
        private SLExpressionNode secondArgument_;
        /**
         * Bit 0b1 means the cached chain is in use; bit 0b10 means the uncached fallback is in
         * use.
         */
        @CompilerDirectives.CompilationFinal
        private int stateBits;
        /**
         * Once bit 0b1 is set, no further cache entries are ever created.
         */
        @CompilerDirectives.CompilationFinal
        private int exclude;
        /**
         * Looked up on first specialization and kept, so the fast path can call get without a null
         * check.
         */
        @CompilerDirectives.CompilationFinal
        private TruffleLanguage.ContextReference<SLContext> contextReference;
        /**
         * Head of the cache chain, with the newest entry first.
         */
        @Child
        private ForEachCache forEachCache;

        private SLForEachBuiltinNodeGen(SLExpressionNode[] arguments) {
            this.firstArgument_ = ((arguments != null && 0 < arguments.length) ? (arguments[0]) : null);
            this.secondArgument_ = ((arguments != null && 1 < arguments.length) ? (arguments[1]) : null);
        }

        @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        @Override
        protected Object execute(VirtualFrame frameValue) {
            // One read of stateBits serves both checks below.
            int state = stateBits;
            // Both arguments are evaluated before dispatch, so their side effects happen even when
            // the node goes on to specialize.
            Object firstValue_ = firstArgument_.executeGeneric(frameValue);
            Object secondValue_ = secondArgument_.executeGeneric(frameValue);
            if (state != 0 /* is-active forEach(Object, Object, SLContext, InteropLibrary) */) {
                if ((state & 0b1) != 0 /* is-state_0 forEach(Object, Object, SLContext, InteropLibrary) */) {
                    ForEachCache s1_ = forEachCache;
                    // With the loop fully exploded, this walk over at most three entries compiles
                    // to a chain of accepts tests.
                    while (s1_ != null) {
                        if ((s1_.library.accepts(secondValue_))) {
                            // contextReference is set before bit 0b1 is first set, so it is
                            // non-null here.
                            return forEach(firstValue_, secondValue_, contextReference.get(), s1_.library);
                        }
                        s1_ = s1_.next;
                    }
                }
                if ((state & 0b10) != 0 /* is-state_0 forEach(Object, Object, SLContext, InteropLibrary) */) {
                    return forEachBoundary(state, firstValue_, secondValue_);
                }
            }
            // Reached when the node is fresh (state 0), or when every cached library rejects the
            // value and uncached mode is off; compiled code is invalidated before the node
            // rewrites itself.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(firstValue_, secondValue_);
        }

        @CompilerDirectives.TruffleBoundary
        private Object forEachBoundary(int state, Object firstValue, Object secondValue) {
            Node prev = NodeUtil.pushEncapsulatingNode(this);
            try {
                return forEach(firstValue, secondValue, contextReference.get(), INTEROP_LIBRARY_.getUncached(secondValue));
            } finally {
                NodeUtil.popEncapsulatingNode(prev);
            }
        }

        private Object executeAndSpecialize(Object firstValue_, Object secondValue_) {
            // Specialization runs under the node lock, so two threads cannot both change the chain
            // or the state bits.
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = stateBits;
            int exclude = this.exclude;
            int oldState = state;
            int oldExclude = exclude;
            // Kept so the finally block can tell whether the chain grew during this call.
            int oldCacheCount = (state == 0) ? (0) : countCaches();
            try {
                // Caching is still allowed only while exclude is zero.
                if (exclude == 0) {
                    int count1_ = 0;
                    ForEachCache s1_ = this.forEachCache;
                    if ((state & 0b1) != 0) {
                        while (s1_ != null) {
                            if ((s1_.library.accepts(secondValue_))) {
                                break;
                            }
                            s1_ = s1_.next;
                            count1_++;
                        }
                    }
                    // count1_ counts the entries that rejected the value, and a new entry is added
                    // only while count1_ is below 3. For example, three rejecting entries give
                    // count1_ 3, and the node falls through to the uncached path.
                    if (s1_ == null && count1_ < 3) {
                        // The new entry is linked in front of the current head, so the most
                        // recently seen kind of value is tested first.
                        s1_ = super.insert(new ForEachCache(forEachCache));
                        {
                            TruffleLanguage.ContextReference<SLContext> contextReference = this.contextReference;
                            if (contextReference == null) {
                                // Looked up before the entry's library is installed, because the
                                // fast path relies on it once bit 0b1 is on.
                                this.contextReference = contextReference = super.lookupContextReference(SLLanguage.class);
                            }
                        }
                        s1_.library = s1_.insertAccessor((INTEROP_LIBRARY_.create(secondValue_)));
                        forEachCache = s1_;
                        stateBits = state |= 0b1 /* add-active forEach(Object, Object, SLContext, InteropLibrary) */;
                    }
                    // s1_ is either an existing entry that accepts the value or the one just
                    // created. The lock is released before forEach, so guest code does not run
                    // while it is held.
                    if (s1_ != null) {
                        {
                            hasLock = false;
                            lock.unlock();
                            return forEach(firstValue_, secondValue_, contextReference.get(), s1_.library);
                        }
                    }
                }
                {
                    // Reached once caching is excluded, or when three entries already reject the
                    // value.
                    Node prev = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        {
                            TruffleLanguage.ContextReference<SLContext> contextReference = this.contextReference;
                            if (contextReference == null) {
                                this.contextReference = contextReference = super.lookupContextReference(SLLanguage.class);
                            }
                        }
                        {
                            // Example: a fourth kind of second value after three cached ones sets
                            // exclude, drops the chain and turns state 0b1 into 0b10, so every
                            // later call goes through forEachBoundary.
                            this.exclude = exclude |= 0b1 /* add-exclude forEach(Object, Object, SLContext, InteropLibrary) */;
                            this.forEachCache = null;
                            stateBits = state = (state & 0xfffffffe /* remove-active  */) | 0b10 /* add-state_0 forEach(Object, Object, SLContext, InteropLibrary) */;
                            {
                                hasLock = false;
                                lock.unlock();
                                return forEach(firstValue_, secondValue_, contextReference.get(), INTEROP_LIBRARY_.getUncached(secondValue_));
                            }
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev);
                    }
                }
            } finally {
                // Only nodes that had already specialized are checked, so the first specialization
                // of a fresh node is never reported.
                if (oldState != 0 || oldExclude != 0) {
                    checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
                }
                // The return paths clear hasLock after unlocking; if an exception escapes, the
                // lock is released here instead.
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
            int newState = stateBits;
            int newExclude = exclude;
            // Reports when any state bit or exclude bit changed, or when the chain gained an
            // entry.
            if ((((oldState ^ newState))) != 0 || (((oldExclude ^ newExclude))) != 0 || (oldCacheCount < countCaches())) {
                reportPolymorphicSpecialize();
            }
        }

        private int countCaches() {
            int cache1Count_ = 0;
            {
                ForEachCache cache1Cache_ = forEachCache;
                while (cache1Cache_ != null) {
                    cache1Count_++;
                    cache1Cache_ = cache1Cache_.next;
                }
            }
            return cache1Count_;
        }

        @Override
        public NodeCost getCost() {
            int state = stateBits;
            if (state == 0 /* is-not-active  */) {
                return NodeCost.UNINITIALIZED;
            }
            // state & (state - 1) is zero when exactly one bit is set. Example: state 0b1 with two
            // entries gives POLYMORPHIC, while state 0b10 with a null chain gives MONOMORPHIC.
            if (((state & (state - 0b1))) == 0 /* is-single-active  */) {
                ForEachCache cache1Cache_ = forEachCache;
                if (cache1Cache_ == null || (cache1Cache_.next == null)) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        @GeneratedBy(SLForEachBuiltin.class)
        private static final class ForEachCache extends Node {

            @Child
            ForEachCache next;
            @Child
            InteropLibrary library;

            ForEachCache(ForEachCache next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T accessor) {
                // Exposes the protected insert so the outer node can adopt a library as a child of
                // this entry.
                return super.insert(accessor);
            }
        }
    }
}
