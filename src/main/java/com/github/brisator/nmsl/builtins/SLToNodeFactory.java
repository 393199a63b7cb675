/*
 * Builds and runs a node that evaluates a value expression and a type expression, then calls
 * to(value, typeString, library) with an interop library for the value. The node records in
 * stateBits which of two forms is active: bit 0 is a list of up to three cached libraries, and bit
 * 1 is an uncached boundary call. excludeBits bit 0 keeps the cached form from returning once it
 * has been given up. execute tries the active forms in that order. When none fits, it drops to the
 * interpreter, and executeAndSpecialize changes the state under the node lock and makes the call.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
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

/**
 * Holds no state beyond the shared instance. It checks the argument shape and delegates to create.
 */
@GeneratedBy(SLToNode.class)
public final class SLToNodeFactory implements NodeFactory<SLToNode> {

    private SLToNodeFactory() {
    }

    public Class<SLToNode> getNodeClass() {
        return SLToNode.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        // Each execution evaluates two child expressions, the value first and then the type.
        return Arrays.asList(SLExpressionNode.class, SLExpressionNode.class);
    }

    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    @Override
    public SLToNode createNode(Object... arguments) {
        // Only a single argument is accepted, and it must be null or an array of expression nodes.
        // A null array gets through and yields a node with both children unset.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        }
        throw new IllegalArgumentException("Invalid create signature.");
    }

    public static NodeFactory<SLToNode> getInstance() {
        if (instance == null) {
            instance = new SLToNodeFactory();
        }
        return instance;
    }

    public static SLToNode create(SLExpressionNode[] arguments) {
        return new SLToNodeGen(arguments);
    }

    /**
     * Resolved once and shared by every node. create(value) builds a library specialized to one
     * kind of receiver, while getUncached(value) returns one that handles any receiver.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_FACTORY = LibraryFactory.resolve(InteropLibrary.class);

    private static SLToNodeFactory instance;

    @GeneratedBy(SLToNode.class)
    public static final class SLToNodeGen extends SLToNode {

        @Child private SLExpressionNode valueNode_;
        @Child private SLExpressionNode typeNode_;

        /**
         * stateBits bit 0 marks the cached path active and bit 1 the boundary path; zero means the
         * node has not specialized yet. excludeBits bit 0 records that the cached path was
         * abandoned for good.
         */
        @CompilationFinal private int stateBits;
        @CompilationFinal private int excludeBits;

        /**
         * Head of a linked list of cache entries, newest first. executeAndSpecialize never lets it
         * grow past three.
         */
        @Child private ToCacheEntry toCache;

        private SLToNodeGen(SLExpressionNode[] children) {
            // Positions missing from the array leave the matching child null.
            this.valueNode_ = children != null && 0 < children.length ? children[0] : null;
            this.typeNode_ = children != null && 1 < children.length ? children[1] : null;
        }

        @Override
        @ExplodeLoop(kind = LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        protected Object execute(VirtualFrame frameValue) {
            // State is read once, so compiled code can fold every check below against one constant
            // value.
            int state = stateBits;
            Object value = this.valueNode_.executeGeneric(frameValue);
            Object type = this.typeNode_.executeGeneric(frameValue);
            // A type that is not a String never takes a fast path. It falls through to
            // executeAndSpecialize, which throws UnsupportedSpecializationException.
            if (state != 0 /* is-active */ && type instanceof String) {
                String typeString = (String) type;
                if ((state & 0b1) != 0 /* is-active to(Object, String, InteropLibrary) */) {
                    // Entries are tried newest first, and the first whose library accepts the
                    // value handles the call.
                    for (ToCacheEntry s = this.toCache; s != null; s = s.next_) {
                        if (s.values.accepts(value)) {
                            return to(value, typeString, s.values);
                        }
                    }
                }
                // The boundary path takes any value, so once it is active no further
                // specialization happens for String types.
                if ((state & 0b10) != 0 /* is-active toBoundary */) {
                    return toBoundary(state, value, typeString);
                }
            }
            // No active form fitted, so compiled code is invalidated and the next run sees the
            // updated state.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(value, type);
        }

        @TruffleBoundary
        private Object toBoundary(int state, Object value, String typeString) {
            // This node is pushed as the encapsulating node while the uncached library runs, and
            // the finally restores the previous one.
            Node prev = NodeUtil.pushEncapsulatingNode(this);
            try {
                return to(value, typeString, INTEROP_LIBRARY_FACTORY.getUncached(value));
            } finally {
                NodeUtil.popEncapsulatingNode(prev);
            }
        }

        private Object executeAndSpecialize(Object value, Object type) {
            // State changes happen under the node lock. The lock is released before to is called,
            // and hasLock tells the outer finally whether it still has to unlock.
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
                    if (!(type instanceof String)) {
                        throw new UnsupportedSpecializationException(this, new Node[] {this.valueNode_, this.typeNode_}, value, type);
                    }
                    String typeString = (String) type;
                    // The cached path is only considered while its exclude bit is clear.
                    if ((exclude & 0b1) == 0) {
                        int count1_ = 0;
                        ToCacheEntry current = toCache;
                        if ((state & 0b1) != 0 /* is-active */) {
                            while (current != null) {
                                if (current.values.accepts(value)) {
                                    break;
                                }
                                current = current.next_;
                                count1_++;
                            }
                        }
                        // A new entry is added only when none accepted and fewer than three exist.
                        // For example, with three entries that all reject the value, count1_
                        // reaches 3, current stays null, and control falls to the boundary path.
                        if (current == null && count1_ < 3) {
                            current = this.insert(new ToCacheEntry(toCache));
                            current.values = current.insertAccessor(INTEROP_LIBRARY_FACTORY.create(value));
                            // The entry is published only after its library is set, so the fast
                            // path never sees an entry without a library.
                            this.toCache = current;
                            state = state | 0b1 /* add-active to(Object, String, InteropLibrary) */;
                            this.stateBits = state;
                        }
                        if (current != null) {
                            lock.unlock();
                            hasLock = false;
                            return to(value, typeString, current.values);
                        }
                    }
                    {
                        // This switches to the boundary path. The exclude bit is set, the cache
                        // list is dropped and bit 0 is cleared, so the state becomes exactly 0b10.
                        Node prev = NodeUtil.pushEncapsulatingNode(this);
                        try {
                            exclude |= 0b1 /* add-exclude to(Object, String, InteropLibrary) */;
                            this.excludeBits = exclude;
                            toCache = null;
                            state = state & 0xfffffffe /* remove-active to(Object, String, InteropLibrary) */;
                            state = state | 0b10 /* add-active toBoundary */;
                            this.stateBits = state;
                            lock.unlock();
                            hasLock = false;
                            return to(value, typeString, INTEROP_LIBRARY_FACTORY.getUncached(value));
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
            for (ToCacheEntry c = toCache; c != null; c = c.next_) {
                cacheCount++;
            }
            return cacheCount;
        }

        public NodeCost getCost() {
            int state = stateBits;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // state & (state - 1) is zero when exactly one bit is set; for example, 0b10 &
                // 0b01 = 0. A single active form with at most one entry is monomorphic.
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    ToCacheEntry cache0 = this.toCache;
                    if (cache0 == null || cache0.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        /**
         * One link in the cache list. It holds a library built for the first receiver kind it saw
         * and adopted as a child node.
         */
        @GeneratedBy(SLToNode.class)
        private static final class ToCacheEntry extends Node {

            @Child ToCacheEntry next_;
            @Child InteropLibrary values;

            ToCacheEntry(ToCacheEntry next) {
                this.next_ = next;
            }

            /**
             * Entries report NONE so that they do not add to the node's cost.
             */
            public NodeCost getCost() {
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
