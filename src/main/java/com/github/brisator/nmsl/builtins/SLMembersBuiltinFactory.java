/*
 * Builds the node that handles the SLMembersBuiltin builtin and holds the per-node logic that
 * evaluates its single argument and passes it to members() together with an InteropLibrary for
 * that value. On first use the node records each kind of receiver in a chain of up to three cached
 * libraries, each of which claims values through accepts(). When a fourth kind arrives, the chain
 * is dropped and every later call goes through the uncached library. Bit 0b1 of state_ marks the
 * cached path and 0b10 the uncached one, and exclude_ bars the cached path once it has been given
 * up.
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

@GeneratedBy(value = SLMembersBuiltin.class)
public final class SLMembersBuiltinFactory implements NodeFactory<SLMembersBuiltin> {
    /**
     * Created on the first getInstance() call and returned by every later call.
     */
    private static SLMembersBuiltinFactory instance;
    /**
     * Resolved once and shared by all nodes; create() gives a library specialized to one value,
     * and getUncached() gives one that works for any value.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    private SLMembersBuiltinFactory() {
    }

    @Override
    public Class<SLMembersBuiltin> getNodeClass() {
        return SLMembersBuiltin.class;
    }

    @Override
    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class);
    }

    @Override
    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    @Override
    public SLMembersBuiltin createNode(Object... arguments) {
        // Only a single argument is accepted; a null element still passes and reaches create() as
        // a null array.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return SLMembersBuiltinFactory.create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLMembersBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLMembersBuiltinFactory();
        }
        return instance;
    }

    public static SLMembersBuiltin create(SLExpressionNode[] arguments) {
        return new SLMembersBuiltinFactory.SLMembersBuiltinNodeGen(arguments);
    }

    @GeneratedBy(value = SLMembersBuiltin.class)
    public static final class SLMembersBuiltinNodeGen extends SLMembersBuiltin {

        @Node.Child
        private SLExpressionNode argumentNode_;
        @CompilerDirectives.CompilationFinal
        private int state_;
        @CompilerDirectives.CompilationFinal
        private int exclude_;

        @Node.Child
        private MembersCacheData membersCache_;

        private SLMembersBuiltinNodeGen(SLExpressionNode[] arguments) {
            // Only the first expression is kept; a null or empty array leaves the child null.
            argumentNode_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        protected Object execute(VirtualFrame frameValue) {
            int state = this.state_;
            Object argumentValue_ = this.argumentNode_.executeGeneric(frameValue);
            {
                // A state of zero means no path has been chosen yet, so control falls straight
                // through to specialization.
                if (state != 0 /* is-active specialized(values) */) {
                    if ((state & 0b1) != 0 /* is-active values(InteropLibrary) */) {
                        // Entries are newest first, and the first library whose accepts() holds
                        // serves the call.
                        for (MembersCacheData s0_ = this.membersCache_; s0_ != null; s0_ = s0_.next_) {
                            if ((s0_.values_.accepts(argumentValue_))) {
                                return members(argumentValue_, s0_.values_);
                            }
                        }
                    }
                    if ((state & 0b10) != 0 /* is-active generic(InteropLibrary) */) {
                        return membersBoundary(state, argumentValue_);
                    }
                }
            }
            // Reaching here means no active path claimed the value, so any compiled code for this
            // node is discarded before the node is rewritten.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argumentValue_);
        }

        @CompilerDirectives.TruffleBoundary
        private Object membersBoundary(int state, Object argumentValue) {
            // The node is pushed as the encapsulating node while the uncached library runs, so
            // that library work is tied to this call site; the finally block restores the previous
            // node even if members() throws.
            Node prev_ = NodeUtil.pushEncapsulatingNode(this);
            try {
                return members(argumentValue, INTEROP_LIBRARY_.getUncached(argumentValue));
            } finally {
                NodeUtil.popEncapsulatingNode(prev_);
            }
        }

        private Object executeAndSpecialize(Object argumentValue) {
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            int state = state_;
            int exclude = exclude_;
            int oldState = state;
            int oldExclude = exclude;
            // Counted before any change, so that checkForPolymorphicSpecialize can later tell
            // whether the chain grew.
            int oldCacheCount = state == 0 ? 0 : countCaches();
            try {
                if ((exclude & 0b1) == 0 /* is-not-excluded values */) {
                    int count0_ = 0;
                    MembersCacheData cache = membersCache_;
                    if ((state & 0b1) != 0 /* is-active values(InteropLibrary) */) {
                        while (cache != null) {
                            if ((cache.values_.accepts(argumentValue))) {
                                break;
                            }
                            cache = cache.next_;
                            count0_++;
                        }
                    }
                    // The chain holds at most three entries; with three libraries that all reject
                    // the value, count0_ reaches 3, nothing is added, and control moves on to the
                    // uncached path.
                    if (cache == null && count0_ < (3)) {
                        // The new entry is placed in front of the old chain and adopted as a
                        // child, so its library becomes part of the tree.
                        cache = super.insert(new MembersCacheData(membersCache_));
                        cache.values_ = cache.insertAccessor(INTEROP_LIBRARY_.create(argumentValue));
                        membersCache_ = cache;
                        state = state | 0b1 /* add-active specialized values(InteropLibrary) */;
                        this.state_ = state;
                    }
                    if (cache != null) {
                        // The lock is released before members() runs, so the operation is not
                        // performed while the lock is held.
                        lock.unlock();
                        hasLock = false;
                        return members(argumentValue, cache.values_);
                    }
                }
                Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                try {
                    // From here on the cached path is shut off for good: the chain is cleared and
                    // state changes from 0b1 to 0b10, so execute() goes straight to
                    // membersBoundary().
                    exclude = exclude | 0b1 /* add-exclude values(InteropLibrary) */;
                    this.exclude_ = exclude;
                    membersCache_ = null;
                    state = state & 0xfffffffe /* remove-active specialized values(InteropLibrary) */;
                    this.state_ = state;
                    state = state | 0b10 /* add-active generic(InteropLibrary) */;
                    state_ = state;
                    lock.unlock();
                    hasLock = false;
                    return members(argumentValue, INTEROP_LIBRARY_.getUncached(argumentValue));
                } finally {
                    NodeUtil.popEncapsulatingNode(prev_);
                }
            } finally {
                // Nothing is reported on the very first specialization, when both old values were
                // zero.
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
            // Any changed state or exclude bit, or a longer chain, counts as a shift toward
            // polymorphism.
            if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < countCaches()) {
                reportPolymorphicSpecialize();
            }
        }

        private int countCaches() {
            int cacheCount0_ = 0;
            MembersCacheData cache = membersCache_;
            while (cache != null) {
                cacheCount0_++;
                cache = cache.next_;
            }
            return cacheCount0_;
        }

        @Override
        public NodeCost getCost() {
            int state = this.state_;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else {
                // The test holds when exactly one bit is set; for example, 0b10 & 0b01 is 0.
                if ((state & (state - 1)) == 0 /* is-single-active */) {
                    MembersCacheData cache0_ = this.membersCache_;
                    // With a single path active, the node counts as monomorphic only if it has at
                    // most one cached library.
                    if (cache0_ == null || cache0_.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }
        }

        @GeneratedBy(value = SLMembersBuiltin.class)
        private static final class MembersCacheData extends Node {

            @Node.Child
            MembersCacheData next_;
            @Node.Child
            InteropLibrary values_;

            MembersCacheData(MembersCacheData next_) {
                this.next_ = next_;
            }

            @Override
            public NodeCost getCost() {
                // Entries report no cost of their own, so only the outer node's getCost()
                // describes the call site.
                return NodeCost.NONE;
            }

            /**
             * Lets the outer node adopt a library as a child of this entry, since insert is
             * protected.
             */
            final <T extends Node> T insertAccessor(T node) {
                return super.insert(node);
            }
        }

    }
}
