/*
 * Evaluates a receiver expression and a name expression, then reads a property by sending the pair
 * to one of the `readArray`, `readString`, `readObject`, `readStatic` or `typeError` methods of
 * `SLReadPropertyNode`. The receiver's Java type and interop traits choose which of these methods
 * is used. `executeGeneric` tests the bits of `state_` and the cached `InteropLibrary` entries
 * against the current values and calls the first method that applies. On a miss it invalidates
 * compiled code and calls `executeAndSpecialize`. Under the node lock, that method adds a cached
 * entry (at most three per kind) or switches a kind to an uncached variant recorded in `exclude_`,
 * updates `state_`, and then performs the read. `countCaches`, `checkForPolymorphicSpecialize` and
 * `getCost` read the same state to report how specialized the node has become.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNodeGen;
import com.github.brisator.nmsl.runtime.SLReflection;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLReadPropertyNode.class)
public final class SLReadPropertyNodeGen extends SLReadPropertyNode {

    /**
     * One shared factory serves two purposes: `create` builds cached libraries that become
     * children of this node, and `getUncached` looks up a library per call for the generic
     * variants.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Evaluated first on every execution; its value decides which specialization applies.
     */
    @Child
    private SLExpressionNode receiverNode_;
    /**
     * Evaluated after the receiver; its value is the property key or index passed to every
     * specialization.
     */
    @Child
    private SLExpressionNode nameNode_;
    /**
     * Bits of active specializations: 0 cached List, 1 uncached List, 2 cached String, 3 uncached
     * String, 4 SLReflection, 5 Class, 6 cached interop array, 7 uncached interop array, 8 cached
     * interop members, 9 uncached interop members, 10 type error. Zero means nothing has run yet.
     */
    @CompilationFinal
    private int state_;
    /**
     * Bits of cached variants given up for good: 0 List, 1 String, 2 interop array, 3 interop
     * members. Once a bit is set, `executeAndSpecialize` goes straight to the uncached variant for
     * that kind.
     */
    @CompilationFinal
    private int exclude_;
    /**
     * Head of a list of at most three entries, newest first. Each entry holds a name library that
     * one earlier name value was accepted by.
     */
    @Child
    private ReadArray0Data readArray0_cache;
    @Child
    private ReadString0Data readString0_cache;
    /**
     * Created when an SLReflection receiver is first specialized and then reused by the fast path.
     */
    @Child
    private SLToMemberNode readObject0_asMember_;
    @Child
    private SLToMemberNode readStatic_asMember_;
    /**
     * Entries pair a library for an array receiver with a library for the index value. A hit needs
     * both to accept and the receiver to still report array elements.
     */
    @Child
    private ReadArray2Data readArray2_cache;
    /**
     * Entries pair a member-capable receiver library with its own member-name converter.
     */
    @Child
    private ReadObject1Data readObject1_cache;
    /**
     * Converter used only by the uncached interop member path.
     */
    @Child
    private SLToMemberNode readObject2_asMember_;

    /**
     * Private: instances are obtained through `create`.
     */
    private SLReadPropertyNodeGen(SLExpressionNode receiverNode, SLExpressionNode nameNode) {
        this.receiverNode_ = receiverNode;
        this.nameNode_ = nameNode;
    }

    @Override
    @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
    public Object executeGeneric(VirtualFrame frame) {
        // Read once so that every test in this execution sees the same bits; as a
        // compilation-final field it is folded to a constant in compiled code.
        int state = state_;
        // Both children run before any dispatch, so their side effects happen exactly once, even
        // when the call falls through to `executeAndSpecialize`, which is handed the values
        // already computed.
        Object receiverValue_ = this.receiverNode_.executeGeneric(frame);
        Object nameValue_ = this.nameNode_.executeGeneric(frame);
        // With no bits set there is nothing to try, so control drops to specialization.
        if (state != 0 /* is-active */) {
            // Mask 0b11 covers both List variants. `executeAndSpecialize` clears bit 0 when it
            // sets bit 1, so at most one of them is active.
            if ((state & 0b11) != 0 && receiverValue_ instanceof List) {
                List<?> receiverValue_readArray_List1_ = (List<?>) receiverValue_;
                if ((state & 0b1) != 0) {
                    // Linear search: the first entry whose library accepts the name wins. A name
                    // accepted by no entry falls through to later checks and finally to
                    // respecialization.
                    for (ReadArray0Data s0_ = readArray0_cache; s0_ != null; s0_ = s0_.next_) {
                        if (s0_.numbers_.accepts(nameValue_)) {
                            return readArray(receiverValue_readArray_List1_, nameValue_, s0_.numbers_);
                        }
                    }
                }
                // The uncached variant needs no per-name library, so it handles every name for a
                // List receiver.
                if ((state & 0b10) != 0) {
                    return readArray1Boundary(state, receiverValue_readArray_List1_, nameValue_);
                }
            }
            // Same two-level scheme as the List case, using bits 2 and 3 for String receivers.
            if ((state & 0b1100) != 0 && receiverValue_ instanceof String) {
                String receiverValue_readString_String1_ = (String) receiverValue_;
                if ((state & 0b100) != 0) {
                    for (ReadString0Data s0_ = readString0_cache; s0_ != null; s0_ = s0_.next_) {
                        if (s0_.numbers_.accepts(nameValue_)) {
                            return readString(receiverValue_readString_String1_, nameValue_, s0_.numbers_);
                        }
                    }
                }
                if ((state & 0b1000) != 0) {
                    return readString1Boundary(state, receiverValue_readString_String1_, nameValue_);
                }
            }
            // Only this variant receives the frame; it reuses the single converter child created
            // at specialization.
            if ((state & 0b10000) != 0 && receiverValue_ instanceof SLReflection) {
                SLReflection receiverValue_readObject_SLReflection2_ = (SLReflection) receiverValue_;
                return readObject(frame, receiverValue_readObject_SLReflection2_, nameValue_, this.readObject0_asMember_);
            }
            if ((state & 0b100000) != 0 && receiverValue_ instanceof Class) {
                Class<?> receiverValue_readStatic_Class3_ = (Class<?>) receiverValue_;
                return readStatic(receiverValue_readStatic_Class3_, nameValue_, this.readStatic_asMember_);
            }
            // Mask 0b1111000000 covers bits 6 to 9. The order tried is cached array, uncached
            // array, cached members, uncached members, so an object with both array elements and
            // members is read as an array.
            if ((state & 0b1111000000) != 0 && receiverValue_ instanceof TruffleObject) {
                TruffleObject receiverValue_readArray_TruffleObject4_ = (TruffleObject) receiverValue_;
                if ((state & 0b1000000) != 0) {
                    ReadArray2Data s1_ = this.readArray2_cache;
                    while (s1_ != null) {
                        // `accepts` is tested before `hasArrayElements` because a cached library
                        // may only be sent messages for receivers it accepts.
                        if ((s1_.arrays_.accepts(receiverValue_readArray_TruffleObject4_))
                                        && (s1_.numbers_.accepts(nameValue_))
                                        && (s1_.arrays_.hasArrayElements(receiverValue_readArray_TruffleObject4_))) {
                            return readArray(receiverValue_readArray_TruffleObject4_, nameValue_, s1_.arrays_, s1_.numbers_);
                        }
                        s1_ = s1_.next_;
                    }
                }
                if ((state & 0b10000000) != 0) {
                    // Uncached libraries have no parent node, so this node is pushed as the
                    // encapsulating node for the duration of the calls and popped in `finally`
                    // even if the read throws.
                    Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        // If the receiver has no array elements, this branch returns nothing and
                        // control continues to the member checks.
                        if (INTEROP_LIBRARY_.getUncached(receiverValue_readArray_TruffleObject4_).hasArrayElements(receiverValue_readArray_TruffleObject4_)) {
                            return readArray(receiverValue_readArray_TruffleObject4_, nameValue_, INTEROP_LIBRARY_.getUncached(receiverValue_readArray_TruffleObject4_), INTEROP_LIBRARY_.getUncached(nameValue_));
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
                    }
                }
                if ((state & 0b100000000) != 0) {
                    ReadObject1Data s2_ = this.readObject1_cache;
                    while (s2_ != null) {
                        // A hit requires the entry's library to accept the receiver and the
                        // receiver to still report members.
                        if ((s2_.objects_.accepts(receiverValue_readArray_TruffleObject4_))
                                        && (s2_.objects_.hasMembers(receiverValue_readArray_TruffleObject4_))) {
                            return readObject(receiverValue_readArray_TruffleObject4_, nameValue_, s2_.objects_, s2_.asMember_);
                        }
                        s2_ = s2_.next_;
                    }
                }
                if ((state & 0b1000000000) != 0) {
                    Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        // The uncached member path still needs `hasMembers` to hold; otherwise
                        // control reaches the type-error check.
                        if (INTEROP_LIBRARY_.getUncached(receiverValue_readArray_TruffleObject4_).hasMembers(receiverValue_readArray_TruffleObject4_)) {
                            return readObject(receiverValue_readArray_TruffleObject4_, nameValue_, INTEROP_LIBRARY_.getUncached(receiverValue_readArray_TruffleObject4_), this.readObject2_asMember_);
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
                    }
                }
            }
            // The fallback bit alone is not enough: `fallbackGuard_` rechecks that no other
            // specialization could take these values before a type error is reported.
            if ((state & 0b10000000000) != 0 && fallbackGuard_(state, receiverValue_, nameValue_)) {
                return typeError(receiverValue_, nameValue_);
            }
        }
        // Nothing matched, so compiled code that assumed the current state is discarded before the
        // node is respecialized in the interpreter.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(frame, receiverValue_, nameValue_);
    }

    /**
     * Kept out of compiled code because the uncached library lookup depends on the runtime class
     * of the name.
     */
    @TruffleBoundary
    private Object readArray1Boundary(int state, List<?> receiverValue_, Object nameValue_) {
        Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
        try {
            return readArray(receiverValue_, nameValue_, INTEROP_LIBRARY_.getUncached(nameValue_));
        } finally {
            NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
        }
    }

    @TruffleBoundary
    private Object readString1Boundary(int state, String receiverValue_, Object nameValue_) {
        Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
        try {
            return readString(receiverValue_, nameValue_, INTEROP_LIBRARY_.getUncached(nameValue_));
        } finally {
            NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
        }
    }

    /**
     * The result is computed for its side effects and discarded.
     */
    @Override
    public void executeVoid(VirtualFrame frame) {
        executeGeneric(frame);
    }

    /**
     * Runs only in the interpreter. It chooses the first specialization that accepts the values,
     * records it in `state_` and `exclude_`, and then performs the read with the lock released.
     */
    private Object executeAndSpecialize(VirtualFrame frame, Object receiverValue, Object nameValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state = state_;
        int exclude = exclude_;
        int oldState = state;
        int oldExclude = exclude;
        // Caches are counted only if the node was already specialized, for the growth check in
        // `finally`.
        int oldCacheCount = state == 0 ? 0 : countCaches();
        try {
            if (receiverValue instanceof List) {
                List<?> receiverValue_ = (List<?>) receiverValue;
                if ((exclude & 0b1) == 0) {
                    int count0_ = 0;
                    ReadArray0Data s0_ = readArray0_cache;
                    if ((state & 0b1) != 0) {
                        // Counts the entries passed over; `count0_` ends at the list length when
                        // no entry accepts the name.
                        while (s0_ != null && !s0_.numbers_.accepts(nameValue)) {
                            s0_ = s0_.next_;
                            count0_++;
                        }
                    }
                    if (s0_ == null) {
                        // Caps the list at three entries. For example, with three entries that
                        // each reject the name, `count0_` becomes 3, no entry is added, `s0_`
                        // stays null, and control reaches the uncached block below.
                        if (count0_ < (3)) {
                            // The new entry is linked in front of the current head and adopted
                            // into the tree before its library is stored.
                            s0_ = super.insert(new ReadArray0Data(readArray0_cache));
                            s0_.numbers_ = s0_.insertAccessor(INTEROP_LIBRARY_.create(nameValue));
                            readArray0_cache = s0_;
                            state = state | 0b1;
                            state_ = state;
                        }
                    }
                    if (s0_ != null) {
                        // The lock is released before the read so that language code does not run
                        // while holding it. `hasLock` tells `finally` not to unlock a second time.
                        lock.unlock();
                        hasLock = false;
                        return readArray(receiverValue_, nameValue, s0_.numbers_);
                    }
                }
                {
                    Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        // The switch is permanent: the cached variant is excluded, its list is
                        // dropped, bit 0 is cleared and bit 1 is set, so the fast path no longer
                        // walks the list.
                        exclude = exclude | 0b1;
                        exclude_ = exclude;
                        readArray0_cache = null;
                        state = state & 0xfffffffe;
                        state = state | 0b10;
                        state_ = state;
                        lock.unlock();
                        hasLock = false;
                        return readArray(receiverValue_, nameValue, INTEROP_LIBRARY_.getUncached(nameValue));
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
                    }
                }
            }
            if (receiverValue instanceof String) {
                String receiverValue_1 = (String) receiverValue;
                // Mirrors the List logic, using exclude bit 1 and state bits 2 and 3.
                if ((exclude & 0b10) == 0) {
                    int count0_ = 0;
                    ReadString0Data s0_ = readString0_cache;
                    if ((state & 0b100) != 0) {
                        while (s0_ != null && !s0_.numbers_.accepts(nameValue)) {
                            s0_ = s0_.next_;
                            count0_++;
                        }
                    }
                    if (s0_ == null) {
                        if (count0_ < (3)) {
                            s0_ = super.insert(new ReadString0Data(readString0_cache));
                            s0_.numbers_ = s0_.insertAccessor(INTEROP_LIBRARY_.create(nameValue));
                            readString0_cache = s0_;
                            state = state | 0b100;
                            state_ = state;
                        }
                    }
                    if (s0_ != null) {
                        lock.unlock();
                        hasLock = false;
                        return readString(receiverValue_1, nameValue, s0_.numbers_);
                    }
                }
                {
                    Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        exclude = exclude | 0b10;
                        exclude_ = exclude;
                        readString0_cache = null;
                        state = state & 0xfffffffb;
                        state = state | 0b1000;
                        state_ = state;
                        lock.unlock();
                        hasLock = false;
                        return readString(receiverValue_1, nameValue, INTEROP_LIBRARY_.getUncached(nameValue));
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
                    }
                }
            }
            if (receiverValue instanceof SLReflection) {
                SLReflection receiverValue_1 = (SLReflection) receiverValue;
                // A fresh converter is inserted each time this path runs, replacing the previous
                // child.
                this.readObject0_asMember_ = super.insert(SLToMemberNodeGen.create());
                state = state | 0b10000;
                state_ = state;
                lock.unlock();
                hasLock = false;
                return readObject(frame, receiverValue_1, nameValue, this.readObject0_asMember_);
            }
            if (receiverValue instanceof Class) {
                Class<?> receiverValue_2 = (Class<?>) receiverValue;
                // Class receivers get their own converter child, stored separately from the
                // SLReflection one.
                this.readStatic_asMember_ = super.insert(SLToMemberNodeGen.create());
                state = state | 0b100000;
                state_ = state;
                lock.unlock();
                hasLock = false;
                return readStatic(receiverValue_2, nameValue, this.readStatic_asMember_);
            }
            if (receiverValue instanceof TruffleObject) {
                TruffleObject receiverValue_2 = (TruffleObject) receiverValue;
                if ((exclude & 0b100) == 0) {
                    int count1_ = 0;
                    ReadArray2Data s1_ = readArray2_cache;
                    if ((state & 0b1000000) != 0) {
                        // An entry matches only if the receiver library accepts the receiver, the
                        // name library accepts the name, and the receiver still has array
                        // elements.
                        while (s1_ != null && (!(s1_.arrays_.accepts(receiverValue_2)) || !(s1_.numbers_.accepts(nameValue)) || !(s1_.arrays_.hasArrayElements(receiverValue_2)))) {
                            s1_ = s1_.next_;
                            count1_++;
                        }
                    }
                    if (s1_ == null) {
                        // The receiver library is created first so that `hasArrayElements` can be
                        // tested; it becomes the new entry's `arrays_` child when an entry is
                        // added.
                        InteropLibrary arrays__ = super.insert((INTEROP_LIBRARY_.create(receiverValue_2)));
                        // A receiver without array elements adds no entry, leaves `s1_` null, and
                        // moves on to the uncached array test.
                        if ((arrays__.hasArrayElements(receiverValue_2)) && count1_ < (3)) {
                            s1_ = super.insert(new ReadArray2Data(readArray2_cache));
                            s1_.arrays_ = s1_.insertAccessor((arrays__));
                            s1_.numbers_ = s1_.insertAccessor(INTEROP_LIBRARY_.create(nameValue));
                            readArray2_cache = s1_;
                            state = state | 0b1000000;
                            state_ = state;
                        }
                    }
                    if (s1_ != null) {
                        lock.unlock();
                        hasLock = false;
                        return readArray(receiverValue_2, nameValue, s1_.arrays_, s1_.numbers_);
                    }
                }
                {
                    Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        // The cached array variant is excluded only when the receiver really is an
                        // array. A non-array receiver leaves the exclude bits alone and goes on to
                        // the member checks.
                        InteropLibrary arrays__ = INTEROP_LIBRARY_.getUncached(receiverValue_2);
                        if (arrays__.hasArrayElements(receiverValue_2)) {
                            exclude = exclude | 0b100;
                            exclude_ = exclude;
                            readArray2_cache = null;
                            state = state & 0xffffffbf;
                            state = state | 0b10000000;
                            state_ = state;
                            lock.unlock();
                            hasLock = false;
                            return readArray(receiverValue_2, nameValue, arrays__, INTEROP_LIBRARY_.getUncached(nameValue));
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
                    }
                }
                // Member reads follow the same cached-then-uncached pattern, using exclude bit 3
                // and state bits 8 and 9.
                if ((exclude & 0b1000) == 0) {
                    int count1_ = 0;
                    ReadObject1Data s1_ = readObject1_cache;
                    if ((state & 0b100000000) != 0) {
                        while (s1_ != null && (!(s1_.objects_.accepts(receiverValue_2)) || !(s1_.objects_.hasMembers(receiverValue_2)))) {
                            s1_ = s1_.next_;
                            count1_++;
                        }
                    }
                    if (s1_ == null) {
                        InteropLibrary objects__ = super.insert((INTEROP_LIBRARY_.create(receiverValue_2)));
                        if ((objects__.hasMembers(receiverValue_2)) && count1_ < (3)) {
                            s1_ = super.insert(new ReadObject1Data(readObject1_cache));
                            s1_.objects_ = s1_.insertAccessor((objects__));
                            s1_.asMember_ = s1_.insertAccessor((SLToMemberNodeGen.create()));
                            readObject1_cache = s1_;
                            state = state | 0b100000000;
                            state_ = state;
                        }
                    }
                    if (s1_ != null) {
                        lock.unlock();
                        hasLock = false;
                        return readObject(receiverValue_2, nameValue, s1_.objects_, s1_.asMember_);
                    }
                }
                {
                    Node prevEncapsulatingNode = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        InteropLibrary objects__ = INTEROP_LIBRARY_.getUncached(receiverValue_2);
                        if (objects__.hasMembers(receiverValue_2)) {
                            // The converter for the uncached member path is created here, just
                            // before bit 9 is set.
                            this.readObject2_asMember_ = super.insert(SLToMemberNodeGen.create());
                            exclude = exclude | 0b1000;
                            exclude_ = exclude;
                            readObject1_cache = null;
                            state = state & 0xfffffeff;
                            state = state | 0b1000000000;
                            state_ = state;
                            lock.unlock();
                            hasLock = false;
                            return readObject(receiverValue_2, nameValue, objects__, this.readObject2_asMember_);
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevEncapsulatingNode);
                    }
                }
            }
            // No specialization accepted the receiver, so the type-error bit is set and
            // `typeError` decides the outcome.
            state = state | 0b10000000000;
            state_ = state;
            lock.unlock();
            hasLock = false;
            return typeError(receiverValue, nameValue);
        } finally {
            // A node's first specialization from an empty state is not reported; only later
            // changes are.
            if (oldState != 0 || oldExclude != 0) {
                checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
            }
            // Covers exits by exception that happen before one of the explicit unlocks.
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    /**
     * Reports polymorphism when a state or exclude bit changed or a cache list grew. For example,
     * a second List name that the first entry rejects adds an entry, so the count goes from 1 to 2
     * and a report is made.
     */
    private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
        int newState = state_;
        int newExclude = exclude_;
        if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || (oldCacheCount < countCaches())) {
            reportPolymorphicSpecialize();
        }
    }

    /**
     * Sums the lengths of all four cache lists; the single converter fields are not counted.
     */
    private int countCaches() {
        int cache_count = 0;
        {
            ReadArray0Data c = readArray0_cache;
            while (c != null) {
                cache_count++;
                c = c.next_;
            }
        }
        {
            ReadString0Data c = readString0_cache;
            while (c != null) {
                cache_count++;
                c = c.next_;
            }
        }
        {
            ReadArray2Data c = readArray2_cache;
            while (c != null) {
                cache_count++;
                c = c.next_;
            }
        }
        {
            ReadObject1Data c = readObject1_cache;
            while (c != null) {
                cache_count++;
                c = c.next_;
            }
        }
        return cache_count;
    }

    @Override
    public NodeCost getCost() {
        int state = state_;
        if (state == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            // `state & (state - 1)` is zero exactly when one bit is set. For example, 0b100 &
            // 0b011 = 0, but 0b1000100 & 0b1000011 = 0b1000000.
            if ((state & (state - 0b1)) == 0 /* is-single-state */) {
                ReadArray0Data readArray0__cache = this.readArray0_cache;
                ReadString0Data readString0__cache = this.readString0_cache;
                ReadArray2Data readArray2__cache = this.readArray2_cache;
                ReadObject1Data readObject1__cache = this.readObject1_cache;
                // A single active bit still counts as polymorphic if any list holds more than one
                // entry.
                if ((readArray0__cache == null || readArray0__cache.next_ == null)
                    && (readString0__cache == null || readString0__cache.next_ == null)
                    && (readArray2__cache == null || readArray2__cache.next_ == null)
                    && (readObject1__cache == null || readObject1__cache.next_ == null)) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }
    }

    /**
     * Returns false whenever some other specialization could still handle the receiver. For List,
     * String, SLReflection and Class receivers, that is when their uncached or only variant is not
     * yet active. Any interop object with array elements or members also returns false, whatever
     * the state.
     */
    private static boolean fallbackGuard_(int state, Object receiverValue, Object nameValue) {
        if (((state & 0b10) == 0) && receiverValue instanceof List) {
            return false;
        }
        if (((state & 0b1000) == 0) && receiverValue instanceof String) {
            return false;
        }
        if (((state & 0b10000) == 0) && receiverValue instanceof SLReflection) {
            return false;
        }
        if (((state & 0b100000) == 0) && receiverValue instanceof Class) {
            return false;
        }
        if (receiverValue instanceof TruffleObject) {
            TruffleObject receiverValue_;
            receiverValue_ = (TruffleObject) receiverValue;
            if ((INTEROP_LIBRARY_.getUncached(receiverValue_).hasArrayElements(receiverValue_))) {
                return false;
            }
            if ((INTEROP_LIBRARY_.getUncached(receiverValue_).hasMembers(receiverValue_))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The only way to build this node; the two children are the receiver and name expressions.
     */
    public static SLReadPropertyNode create(SLExpressionNode receiverNode, SLExpressionNode nameNode) {
        return new SLReadPropertyNodeGen(receiverNode, nameNode);
    }

    /**
     * One cache entry for List reads. As a node it can adopt its library child, reports no cost of
     * its own, and exposes `insert` to the enclosing class through `insertAccessor`.
     */
    @GeneratedBy(SLReadPropertyNode.class)
    private static final class ReadArray0Data extends Node {

        @Child
        ReadArray0Data next_;
        @Child
        InteropLibrary numbers_;

        ReadArray0Data(ReadArray0Data next_) {
            this.next_ = next_;
        }

        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }

    /**
     * One cache entry for String reads, linked newest first like the List entries.
     */
    @GeneratedBy(SLReadPropertyNode.class)
    private static final class ReadString0Data extends Node {

        @Child
        ReadString0Data next_;
        @Child
        InteropLibrary numbers_;

        ReadString0Data(ReadString0Data next_) {
            this.next_ = next_;
        }

        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }

    /**
     * One cache entry for interop array reads, holding both a receiver library and a name library.
     */
    @GeneratedBy(SLReadPropertyNode.class)
    private static final class ReadArray2Data extends Node {

        @Child
        ReadArray2Data next_;
        @Child
        InteropLibrary arrays_;
        @Child
        InteropLibrary numbers_;

        ReadArray2Data(ReadArray2Data next_) {
            this.next_ = next_;
        }

        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }

    /**
     * One cache entry for interop member reads; each entry owns its own member-name converter.
     */
    @GeneratedBy(SLReadPropertyNode.class)
    private static final class ReadObject1Data extends Node {

        @Child
        ReadObject1Data next_;
        @Child
        InteropLibrary objects_;
        @Child
        SLToMemberNode asMember_;

        ReadObject1Data(ReadObject1Data next_) {
            this.next_ = next_;
        }

        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }

}
