/*
 * Builds and runs a self-specializing node for SLInterfaceBuiltin that evaluates two child
 * expressions and passes the first value, the second value as a String, an interop library and an
 * indirect call node to link. The factory's create wraps the child array in
 * SLInterfaceBuiltinNodeGen. Each execute reads the state_ bits and uses either a cached library
 * whose accepts matches the receiver or the uncached library. When neither fits, control drops to
 * the interpreter. There executeAndSpecialize, holding the node lock, either adds a cache entry or
 * switches for good to the uncached path, updating state_, exclude_ and the cache list that later
 * fast-path executions read.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLInterfaceBuiltin.class)
public final class SLInterfaceBuiltinFactory implements NodeFactory<SLInterfaceBuiltin> {

    /**
     * Singleton created lazily on the first getInstance call and returned on every later call.
     */
    private static SLInterfaceBuiltinFactory instance;

    private SLInterfaceBuiltinFactory() {
    }

    @Override
    public Class<SLInterfaceBuiltin> getNodeClass() {
        return SLInterfaceBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // Two expression children, evaluated in this order into arguments0_ and arguments1_.
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        // One constructor shape: a single SLExpressionNode array.
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    @Override
    public SLInterfaceBuiltin createNode(Object... arguments) {
        // A null array is accepted and gives a node whose two children are null.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLInterfaceBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLInterfaceBuiltinFactory();
        }
        return instance;
    }

    public static SLInterfaceBuiltin create(SLExpressionNode[] arguments) {
        return new SLInterfaceBuiltinNodeGen(arguments);
    }

    /**
     * Specialized node for SLInterfaceBuiltin: caches up to three interop libraries, then falls
     * back to an uncached library.
     */
    @GeneratedBy(SLInterfaceBuiltin.class)
    public static final class SLInterfaceBuiltinNodeGen extends SLInterfaceBuiltin {

        @Child private SLExpressionNode arguments0_;
        @Child private SLExpressionNode arguments1_;
        /**
         * Bit 0b1 means the cached-library path is active and bit 0b10 means the uncached path is
         * active; zero means nothing has been specialized yet.
         */
        @CompilerDirectives.CompilationFinal private int state_;
        /**
         * Bit 0b1 is set once the cache is full; from then on executeAndSpecialize skips the cache
         * search and adds no more entries.
         */
        @CompilerDirectives.CompilationFinal private int exclude_;
        /**
         * Head of a singly linked list of cache entries; new entries are pushed at the front.
         */
        @Child private Link0Data link0_cache;
        /**
         * Call node shared by all uncached-path calls, inserted when that path is activated.
         */
        @Node.Child private IndirectCallNode link1_callNode_;

        private SLInterfaceBuiltinNodeGen(SLExpressionNode[] arguments) {
            // A missing or short array leaves the matching child null.
            this.arguments0_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
            this.arguments1_ = arguments != null && 1 < arguments.length ? arguments[1] : null;
        }

        @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        @Override
        protected Object execute(VirtualFrame frameValue) {
            int state = this.state_;
            // Both children are evaluated before any state check, so executeAndSpecialize gets
            // these values and does not run the children a second time.
            Object arguments0Value_ = this.arguments0_.executeGeneric(frameValue);
            Object arguments1Value_ = this.arguments1_.executeGeneric(frameValue);
            if (state != 0 /* any specialization active */ && arguments1Value_ instanceof String) {
                String arguments1Value__ = (String) arguments1Value_;
                if ((state & 0b1) != 0 /* cached link active */) {
                    Link0Data s0_ = this.link0_cache;
                    if (s0_ != null) {
                        // The head entry is tested first and the rest of the list after it; the
                        // list length is fixed in compiled code, so the loop can be fully
                        // unrolled.
                        if (s0_.values_.accepts(arguments0Value_)) {
                            return link(arguments0Value_, arguments1Value__, s0_.values_, s0_.callNode_);
                        }
                        s0_ = s0_.next_;
                        while (s0_ != null) {
                            if (s0_.values_.accepts(arguments0Value_)) {
                                return link(arguments0Value_, arguments1Value__, s0_.values_, s0_.callNode_);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                }
                if ((state & 0b10) != 0 /* uncached link active */) {
                    return link1Boundary_(state, arguments0Value_, arguments1Value__);
                }
            }
            // Reaching here means no active path fits these values; compiled code is invalidated
            // so the next run sees the updated state.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(arguments0Value_, arguments1Value_);
        }

        @CompilerDirectives.TruffleBoundary
        private Object link1Boundary_(int state, Object arguments0Value, String arguments1Value) {
            // Marks this node as the encapsulating node while the uncached library is in use;
            // finally restores the previous node even if link throws.
            Node prev = NodeUtil.pushEncapsulatingNode(this);
            try {
                return link(arguments0Value, arguments1Value, INTEROP_LIBRARY_.getUncached(arguments0Value), link1_callNode_);
            } finally {
                NodeUtil.popEncapsulatingNode(prev);
            }
        }

        private Object executeAndSpecialize(Object arguments0Value, Object arguments1Value) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = state_;
            int exclude = exclude_;
            int oldState = state;
            int oldExclude = exclude;
            // Cache size before this call, compared afterwards to decide whether to report a
            // polymorphic specialization.
            int oldCacheCount = (state == 0 /* nothing active yet */ ? 0 : countCaches());
            try {
                // Only a String second argument matches any path.
                if (!(arguments1Value instanceof String)) {
                    throw new UnsupportedSpecializationException(this, new Node[] {arguments0_, arguments1_}, arguments0Value, arguments1Value);
                }
                String arguments1Value_ = (String) arguments1Value;
                if (exclude == 0 /* cached link not excluded */) {
                    int count0_ = 0;
                    Link0Data s0_ = link0_cache;
                    if ((state & 0b1) != 0 /* cached link active */) {
                        // Looks for an existing entry that accepts the receiver, counting the
                        // entries passed over.
                        while (s0_ != null) {
                            if (s0_.values_.accepts(arguments0Value)) {
                                break;
                            }
                            s0_ = s0_.next_;
                            count0_++;
                        }
                    }
                    if (s0_ == null) {
                        // With three entries that all reject the receiver, count0_ is 3 and no
                        // entry is added, so control falls to the uncached path; with one
                        // rejecting entry, count0_ is 1 and a new entry is pushed in front of it.
                        if (count0_ < (3)) {
                            s0_ = super.insert(new Link0Data(link0_cache));
                            s0_.values_ = s0_.insertAccessor(INTEROP_LIBRARY_.create(arguments0Value));
                            s0_.callNode_ = s0_.insertAccessor(IndirectCallNode.create());
                            link0_cache = s0_;
                            state = state | 0b1 /* activate cached link */;
                            this.state_ = state;
                        }
                    }
                    if (s0_ != null) {
                        // The lock is released before link runs; hasLock stops the outer finally
                        // from unlocking a second time.
                        lock.unlock();
                        hasLock = false;
                        return link(arguments0Value, arguments1Value_, s0_.values_, s0_.callNode_);
                    }
                }
                {
                    Node prev = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        link1_callNode_ = super.insert(IndirectCallNode.create());
                        // Switching paths sets the exclude bit, drops every cache entry and clears
                        // bit 0b1, so later executes go straight to the uncached path.
                        exclude = exclude | 0b1 /* exclude cached link */;
                        exclude_ = exclude;
                        link0_cache = null;
                        state = (state & 0xfffffffe) /* deactivate cached link */;
                        state = state | 0b10 /* activate uncached link */;
                        state_ = state;
                        lock.unlock();
                        hasLock = false;
                        return link(arguments0Value, arguments1Value_, INTEROP_LIBRARY_.getUncached(arguments0Value), link1_callNode_);
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev);
                    }
                }
            } finally {
                // The first specialization, with state and exclude both zero, is not reported.
                if (oldState != 0 || oldExclude != 0) {
                    checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
                }
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
            int newState = state_;
            int newExclude = exclude_;
            // A report is made when either bit set changed or the cache gained an entry.
            if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < countCaches()) {
                reportPolymorphicSpecialize();
            }
        }

        private int countCaches() {
            int count0_ = 0;
            Link0Data s0_ = link0_cache;
            while (s0_ != null) {
                count0_++;
                s0_ = s0_.next_;
            }
            return count0_;
        }

        @Override
        public NodeCost getCost() {
            int state = this.state_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // True when exactly one state bit is set; the cost is then monomorphic unless the
                // cache holds more than one entry.
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    Link0Data s0_ = this.link0_cache;
                    if (s0_ == null || s0_.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @GeneratedBy(SLInterfaceBuiltin.class)
        private static final class Link0Data extends Node {

            @Child Link0Data next_;
            @Child InteropLibrary values_;
            @Child IndirectCallNode callNode_;

            Link0Data(Link0Data next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                // Entries report no cost of their own, so only the owning node's getCost describes
                // the specialization.
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T node) {
                return super.insert(node);
            }
        }
    }
    /**
     * Resolved once when the class loads; it supplies both the cached and the uncached libraries.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);
}
