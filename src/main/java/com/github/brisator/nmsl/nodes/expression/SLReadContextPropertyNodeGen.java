/*
 * Evaluates a context and a name child, then passes them to the inherited readContext method when
 * the context is a TruffleObject, along with an InteropLibrary for the context and an
 * SLToMemberNode. Up to three cache entries, each with its own library and member node, are tried
 * in turn and picked when the library accepts the context. When all three are full and none fits,
 * the chain is discarded and one shared SLToMemberNode is inserted. From then on calls use the
 * uncached library behind a TruffleBoundary. specializationState_ bit 0b1 marks the cached path
 * and bit 0b10 the uncached one, while excludeState_ bit 0b1 keeps the cached path from coming
 * back.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNodeGen;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.concurrent.locks.Lock;

@GeneratedBy(SLReadContextPropertyNode.class)
public final class SLReadContextPropertyNodeGen extends SLReadContextPropertyNode {

    /**
     * Resolved once for the class; it creates libraries for cache entries and returns uncached
     * ones for the fallback path.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);

    @Child private SLExpressionNode context_;
    @Child private SLExpressionNode name_;
    @CompilerDirectives.CompilationFinal private int specializationState_;
    @CompilerDirectives.CompilationFinal private int excludeState_;
    /**
     * Head of the cache chain; new entries go on the front, so the newest is tried first.
     */
    @Child private ReadContextCacheData readContextCache;
    /**
     * Null until the switch to the uncached path, and then shared by every later uncached call.
     */
    @Child private SLToMemberNode uncachedAsMember;

    private SLReadContextPropertyNodeGen(SLExpressionNode context, SLExpressionNode name) {
        this.context_ = context;
        this.name_ = name;
    }

    @Override
    @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
    public Object executeGeneric(VirtualFrame frameValue) {
        int state_ = this.specializationState_;
        // Both children run before the type check, so the name is evaluated even when the context
        // is rejected.
        Object contextValue_ = this.context_.executeGeneric(frameValue);
        Object nameValue_ = this.name_.executeGeneric(frameValue);
        if (state_ != 0 /* is-active */) {
            if (contextValue_ instanceof TruffleObject) {
                TruffleObject contextValue__ = (TruffleObject) contextValue_;
                if ((state_ & 0b1) != 0 /* is-active readContext(Object, Object, InteropLibrary, SLToMemberNode) */) {
                    for (ReadContextCacheData s0_ = this.readContextCache; s0_ != null; s0_ = s0_.next_) {
                        // An entry is chosen by the context alone; the name plays no part in
                        // picking it.
                        if ((s0_.objects.accepts(contextValue__))) {
                            return readContext(contextValue__, nameValue_, s0_.objects, s0_.asMember);
                        }
                    }
                }
                if ((state_ & 0b10) != 0 /* is-active readContext(Object, Object, InteropLibrary, SLToMemberNode) */) {
                    // Reached once the node has given up caching, because bit 0b1 is cleared when
                    // 0b10 is set.
                    return readContextBoundary(state_, contextValue__, nameValue_);
                }
            }
        }
        // Any miss lands here: state zero, a non-TruffleObject context, or a context no entry
        // accepts while the uncached path is off.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(contextValue_, nameValue_);
    }

    @CompilerDirectives.TruffleBoundary
    private Object readContextBoundary(int state_, TruffleObject contextValue__,
                    Object nameValue_) {
        // The node is pushed as the encapsulating node during the uncached call and restored in
        // finally, even if readContext throws.
        Node prev_ = NodeUtil.pushEncapsulatingNode(this);
        try {
            return readContext(contextValue__, nameValue_, INTEROP_LIBRARY.getUncached(contextValue__), this.uncachedAsMember);
        } finally {
            NodeUtil.popEncapsulatingNode(prev_);
        }
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        executeGeneric(frameValue);
        return;
    }

    private Object executeAndSpecialize(Object contextValue, Object nameValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state_ = this.specializationState_;
        int exclude_ = this.excludeState_;
        int oldState = state_;
        int oldExclude = exclude_;
        // The chain length is taken before any change so checkForPolymorphicSpecialize can detect
        // growth; state zero counts as zero.
        int oldCacheCount = state_ == 0 ? 0 : countCaches();
        try {
            // Non-TruffleObject contexts are never specialized; the exception carries both child
            // nodes and values.
            if (!((contextValue instanceof TruffleObject))) {
                throw new UnsupportedSpecializationException(this, new Node[] {this.context_, this.name_}, contextValue, nameValue);
            }
            TruffleObject contextValue_ = (TruffleObject) contextValue;
            if ((exclude_ & 0b1) == 0 /* is-not excluded readContext(Object, Object, InteropLibrary, SLToMemberNode) */) {
                int count0_ = 0;
                ReadContextCacheData s0_ = this.readContextCache;
                if ((state_ & 0b1) != 0 /* is-active readContext(Object, Object, InteropLibrary, SLToMemberNode) */) {
                    while (s0_ != null) {
                        if ((s0_.objects.accepts(contextValue))) {
                            break;
                        }
                        s0_ = s0_.next_;
                        count0_++;
                    }
                }
                if (s0_ == null) {
                    // Limit of three: with three entries and none accepting, count0_ is 3, nothing
                    // is added, and control falls through to the uncached switch.
                    if (count0_ < (3)) {
                        s0_ = super.insert(new ReadContextCacheData(this.readContextCache));
                        s0_.objects = s0_.insertAccessor(INTEROP_LIBRARY.create(contextValue));
                        // Each entry gets its own member node, adopted into that entry rather than
                        // into the outer node.
                        s0_.asMember = s0_.insertAccessor(SLToMemberNodeGen.create());
                        this.readContextCache = s0_;
                        this.specializationState_ = state_ = state_ | 0b1;
                    }
                }
                if (s0_ != null) {
                    // The lock is released before readContext runs, and clearing hasLock stops the
                    // finally from unlocking twice.
                    lock.unlock();
                    hasLock = false;
                    return readContext(contextValue_, nameValue, s0_.objects, s0_.asMember);
                }
            }
            Node prev_ = NodeUtil.pushEncapsulatingNode(this);
            try {
                // The shared member node is set before bit 0b10 is published, so
                // readContextBoundary never reads it as null.
                this.uncachedAsMember = super.insert(SLToMemberNodeGen.create());
                this.excludeState_ = exclude_ = exclude_ | 0b1 /* add-excluded readContext(Object, Object, InteropLibrary, SLToMemberNode) */;
                this.readContextCache = null;
                // For example, state 0b1 becomes 0b10 here, after which the cleared chain is never
                // searched.
                state_ = state_ & 0xfffffffe /* remove-active readContext(Object, Object, InteropLibrary, SLToMemberNode) */;
                this.specializationState_ = state_ = state_ | 0b10;
                lock.unlock();
                hasLock = false;
                return readContext(contextValue_, nameValue, INTEROP_LIBRARY.getUncached(contextValue), this.uncachedAsMember);
            } finally {
                NodeUtil.popEncapsulatingNode(prev_);
            }
        } finally {
            // The first specialization from zero does not report polymorphism; only later changes
            // do.
            if (oldState != 0 || oldExclude != 0) {
                checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
            }
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
        int newState = this.specializationState_;
        int newExclude = this.excludeState_;
        // A changed bit in either set, or a longer chain than before, counts as a polymorphic
        // step.
        if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < countCaches()) {
            this.reportPolymorphicSpecialize();
        }
    }

    private int countCaches() {
        int count_ = 0;
        ReadContextCacheData cache = this.readContextCache;
        while (cache != null) {
            count_++;
            cache = cache.next_;
        }
        return count_;
    }

    /**
     * One active bit with at most one entry is monomorphic. For example, 0b1 with two entries is
     * polymorphic, and 0b10 with the chain cleared is monomorphic.
     */
    public NodeCost getCost() {
        int state_ = this.specializationState_;
        if (state_ == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            if ((state_ & (state_ - 1)) == 0 /* is-single-active */) {
                ReadContextCacheData s0_ = this.readContextCache;
                if (s0_ == null || s0_.next_ == null) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }
    }

    @GeneratedBy(SLReadContextPropertyNode.class)
    private static final class ReadContextCacheData extends Node {

        @Child ReadContextCacheData next_;
        @Child InteropLibrary objects;
        @Child SLToMemberNode asMember;

        ReadContextCacheData(ReadContextCacheData next_) {
            this.next_ = next_;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            // Exposes Node.insert so the outer node can adopt children into this entry.
            return super.insert(node);
        }

    }

    /**
     * The only way to build the node, since the constructor is private.
     */
    public static SLReadContextPropertyNode create(SLExpressionNode context, SLExpressionNode name) {
        return new SLReadContextPropertyNodeGen(context, name);
    }

}
