/*
 * Dispatches the old operand to fromContext through an InteropLibrary, after checking that the
 * func operand is a String and that old is not interop null. It starts with a chain of up to three
 * cached libraries, each used for the values it accepts. A fourth kind of value switches the node
 * to one uncached library and drops the chain for good. executeGeneric tries whichever form is
 * active in compiled code. Misses go to executeAndSpecialize, which under the node lock extends
 * the chain or switches forms, updates state_0_ and exclude_, and reports polymorphic growth.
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

import java.util.concurrent.locks.Lock;

@GeneratedBy(SLFromContextNode.class)
public final class SLFromContextNodeGen extends SLFromContextNode {

    /**
     * Shared factory for both the cached InteropLibrary nodes and the uncached instances.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    @Child private SLExpressionNode oldNode_;
    @Child private SLExpressionNode funcNode_;

    /**
     * Bit 0b1 marks the cached chain as active and bit 0b10 the uncached form; they are never set
     * together, since switching to uncached clears 0b1.
     */
    @CompilerDirectives.CompilationFinal private int state_0_;
    /**
     * Bit 0b1 is set once the uncached form takes over, so the cached form is never tried or
     * rebuilt again.
     */
    @CompilerDirectives.CompilationFinal private int exclude_;

    /**
     * Head of the linked chain of cached libraries, newest entry first.
     */
    @Child private FromContextData fromContext_cache;

    private SLFromContextNodeGen(SLExpressionNode old, SLExpressionNode func) {
        this.oldNode_ = old;
        this.funcNode_ = func;
    }

    /**
     * Unrolls the walk over the cache chain, at most three entries, when compiled.
     */
    @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
        int state_0 = state_0_;
        // Both operands are evaluated first, old before func, whatever path follows.
        Object oldNodeValue_ = this.oldNode_.executeGeneric(frameValue);
        Object funcNodeValue_ = this.funcNode_.executeGeneric(frameValue);
        if (state_0 != 0 /* is-active */ && funcNodeValue_ instanceof String) {
            String funcValue_ = (String) funcNodeValue_;
            if ((state_0 & 0b1) != 0 /* is-active */) {
                for (FromContextData s0_ = fromContext_cache; s0_ != null; s0_ = s0_.next) {
                    // An entry is used only when its library accepts the value and the value is
                    // not null; a null old value matches no entry and ends in
                    // executeAndSpecialize.
                    if (s0_.values.accepts(oldNodeValue_)) {
                        if (!s0_.values.isNull(oldNodeValue_)) {
                            return fromContext(oldNodeValue_, funcValue_, s0_.values);
                        }
                    }
                }
            }
            if ((state_0 & 0b10) != 0 /* is-active */) {
                {
                    // Records this node as the encapsulating node while the uncached library runs;
                    // the previous one is restored in the finally.
                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        if (!INTEROP_LIBRARY_.getUncached(oldNodeValue_).isNull(oldNodeValue_)) {
                            return fromContext(oldNodeValue_, funcValue_, INTEROP_LIBRARY_.getUncached(oldNodeValue_));
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                }
            }
        }
        // Reached for a non-String func, a null old value, a value no entry accepts, or a node not
        // yet specialized.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(oldNodeValue_, funcNodeValue_);
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        executeGeneric(frameValue);
    }

    private Object executeAndSpecialize(Object oldNodeValue, Object funcNodeValue) {
        // Specialization changes run under the node lock; hasLock tells the finally whether it
        // still must release it, since successful paths unlock before calling fromContext.
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state_0 = state_0_;
        int exclude = exclude_;
        int oldState_0 = state_0;
        int oldExclude = exclude;
        // Chain length before this call, compared afterwards to detect growth; taken as 0 for a
        // fresh node.
        int oldCacheCount = state_0 == 0 ? 0 : countCaches();
        try {
            if (funcNodeValue instanceof String) {
                String funcValue_ = (String) funcNodeValue;
                if ((exclude & 0b1) == 0 /* is-not-exclude fromContext(Object, String, InteropLibrary) */) {
                    // When no entry matches, count1_ ends as the chain length, which is what caps
                    // the chain at three entries.
                    int count1_ = 0;
                    FromContextData s1_ = fromContext_cache;
                    if ((state_0 & 0b1) != 0) {
                        while (s1_ != null) {
                            if (s1_.values.accepts(oldNodeValue)) {
                                if (!s1_.values.isNull(oldNodeValue)) {
                                    break;
                                }
                            }
                            s1_ = s1_.next;
                            count1_++;
                        }
                    }
                    if (s1_ == null) {
                        // The library is created for this value and adopted before the null check;
                        // if the value is null it is not kept in the chain.
                        InteropLibrary values_ = super.insert(INTEROP_LIBRARY_.create(oldNodeValue));
                        // Example: with entries for two kinds of value, a third kind reaches here
                        // with count1_ 2 and is added; a fourth reaches with 3 and falls to the
                        // uncached form below.
                        if (!values_.isNull(oldNodeValue) && count1_ < 3) {
                            // Prepends the new entry, so the fast path checks it first.
                            s1_ = super.insert(new FromContextData(fromContext_cache));
                            s1_.values = s1_.insertAccessor(values_);
                            fromContext_cache = s1_;
                            state_0 = state_0 | 0b1 /* add-active fromContext(Object, String, InteropLibrary) */;
                            state_0_ = state_0;
                        }
                    }
                    if (s1_ != null) {
                        // The lock is released before fromContext runs, so the call is made
                        // outside the lock.
                        lock.unlock();
                        hasLock = false;
                        return fromContext(oldNodeValue, funcValue_, s1_.values);
                    }
                }
                {
                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        InteropLibrary values_1 = INTEROP_LIBRARY_.getUncached(oldNodeValue);
                        if (!values_1.isNull(oldNodeValue)) {
                            // Switching to uncached excludes the cached form, drops the chain,
                            // clears bit 0b1 and sets 0b10 in one pass.
                            exclude_ = exclude |= 0b1 /* add-exclude fromContext(Object, String, InteropLibrary) */;
                            fromContext_cache = null;
                            state_0 = (state_0 & 0xfffffffe) /* remove-active fromContext(Object, String, InteropLibrary) */;
                            state_0_ = state_0 = state_0 | 0b10 /* add-active fromContext(Object, String, InteropLibrary) */;
                            lock.unlock();
                            hasLock = false;
                            return fromContext(oldNodeValue, funcValue_, values_1);
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                }
            }
            // Thrown for a non-String func or a null old value, in either form.
            throw new UnsupportedSpecializationException(this, new Node[] {this.oldNode_, this.funcNode_}, new Object[] {oldNodeValue, funcNodeValue});
        } finally {
            // A fresh node's first specialization is not reported; later ones are checked for
            // growth.
            if (oldState_0 != 0 || oldExclude != 0) {
                checkForPolymorphicSpecialize(oldState_0, oldExclude, oldCacheCount);
            }
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    private void checkForPolymorphicSpecialize(int oldState_0, int oldExclude, int oldCacheCount) {
        int newState_0 = state_0_;
        int newExclude = exclude_;
        // Reports when either bit set changed or the chain got longer; a call served by an
        // existing entry changes neither.
        if ((oldState_0 ^ newState_0) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < countCaches()) {
            reportPolymorphicSpecialize();
        }
    }

    private int countCaches() {
        int cacheCount = 0;
        for (FromContextData s1_ = fromContext_cache; s1_ != null; s1_ = s1_.next) {
            cacheCount++;
        }
        return cacheCount;
    }

    @Override
    public NodeCost getCost() {
        int state_0 = state_0_;
        if (state_0 == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            // True when exactly one bit is set, because state_0 & (state_0 - 1) clears the lowest
            // set bit; for example 0b10 gives 0.
            if ((state_0 & (state_0 - 1)) == 0 /* is-single-active */) {
                FromContextData s2_ = fromContext_cache;
                // Example: bit 0b1 with two entries counts as polymorphic, while the uncached form
                // has no chain and counts as monomorphic.
                if ((s2_ == null || s2_.next == null)) {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }
        return NodeCost.POLYMORPHIC;
    }

    public static SLFromContextNode create(SLExpressionNode old, SLExpressionNode func) {
        return new SLFromContextNodeGen(old, func);
    }

    @GeneratedBy(SLFromContextNode.class)
    private static final class FromContextData extends Node {

        @Child FromContextData next;
        @Child InteropLibrary values;

        FromContextData(FromContextData next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            // Exposes insert so the outer node can make the library a child of this entry.
            return super.insert(node);
        }
    }
}
