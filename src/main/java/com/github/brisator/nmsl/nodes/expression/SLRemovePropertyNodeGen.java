/*
 * Evaluates a receiver expression and a name expression, then hands both to removeArray or
 * removeMember from SLRemovePropertyNode. Which one is called depends on the receiver: a
 * java.util.LinkedList, a value whose InteropLibrary reports array elements, or one that reports
 * members. executeGeneric is the fast path; it tries whichever paths the state_ bits mark as
 * active. When none of them fits, it calls executeAndSpecialize, which picks a path under the node
 * lock, records it in state_ and exclude, and then runs it. Each cached path keeps a chain of up
 * to three entries holding InteropLibrary nodes. Once a chain overflows, it is replaced for good
 * by an uncached path.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNodeGen;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.CompilerDirectives.CompilationFinal;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLRemovePropertyNode.class)
public final class SLRemovePropertyNodeGen extends SLRemovePropertyNode {

    /**
     * Resolved once and shared by every instance. create(value) builds a library node to be
     * adopted into a cache entry, while getUncached(value) returns a shared library that needs no
     * parent node.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Child expressions, evaluated in every execution with the receiver first and the name second.
     */
    @Child private SLExpressionNode receiverNode_;
    @Child private SLExpressionNode nameNode_;

    /**
     * Bit mask of cached paths that have been dropped: 0b1 for list, 0b10 for array, 0b100 for
     * object. A set bit stops executeAndSpecialize from building that cache again.
     */
    @CompilationFinal private int exclude;
    /**
     * Active paths: 0b1 list cached, 0b10 list uncached, 0b100 array cached, 0b1000 array
     * uncached, 0b10000 object cached, 0b100000 object uncached. It is marked CompilationFinal, so
     * changing it requires the invalidation done before specializing.
     */
    @CompilationFinal private int state_;

    /**
     * Heads of the per-path cache chains; new entries are prepended. memberNode is the single
     * conversion node used by the uncached object path.
     */
    @Child private ListNumbersData listCache;
    @Child private ArrayNumbersData arrayCache;
    @Child private ObjectMembersData objectCache;
    @Child private SLToMemberNode memberNode;

    private SLRemovePropertyNodeGen(SLExpressionNode receiverNode, SLExpressionNode nameNode) {
        this.receiverNode_ = receiverNode;
        this.nameNode_ = nameNode;
    }

    /**
     * Full explosion unrolls the walks over the cache chains in compiled code. This stays bounded
     * because each chain holds at most three entries.
     */
    @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
        // State is read once into a local, so every check in this execution sees the same
        // snapshot.
        int state = state_;
        Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
        Object nameNodeValue_ = this.nameNode_.executeGeneric(frameValue);
        if (state != 0 /* is-active */) {
            // A LinkedList receiver that matches no cached entry, while the uncached list bit is
            // clear, falls through to the array and object checks. If those also fail, it ends up
            // in executeAndSpecialize.
            if ((state & 0b11) != 0 /* is-any-state_ ListNumbersData(InteropLibrary) || ListNumbersUncached(InteropLibrary) */ && receiverNodeValue_ instanceof LinkedList) {
                LinkedList<?> receiverNodeList_ = (LinkedList<?>) receiverNodeValue_;
                if ((state & 0b1) != 0 /* is-state_ ListNumbersData(InteropLibrary) */) {
                    ListNumbersData s0_ = this.listCache;
                    while (s0_ != null) {
                        // A list entry is keyed only on the name value. Its library must accept
                        // the name before it can be reused.
                        if ((s0_.numbers.accepts(nameNodeValue_))) {
                            return removeArray(receiverNodeList_, nameNodeValue_, s0_.numbers);
                        }
                        s0_ = s0_.next;
                    }
                }
                if ((state & 0b10) != 0 /* is-state_ ListNumbersUncached(InteropLibrary) */) {
                    // The uncached list path runs behind a boundary, so this call is not inlined
                    // into compiled code.
                    return removeArray1Boundary(state, receiverNodeList_, nameNodeValue_);
                }
            }
            if ((state & 0b111100) != 0 /* is-any-state_ ArrayNumbersData(InteropLibrary, InteropLibrary) || ArrayNumbersUncached(InteropLibrary) || ObjectMembersData(InteropLibrary, SLToMemberNode) || ObjectMembersUncached(InteropLibrary) */) {
                if ((state & 0b100) != 0 /* is-state_ ArrayNumbersData(InteropLibrary, InteropLibrary) */) {
                    ArrayNumbersData s1_ = this.arrayCache;
                    while (s1_ != null) {
                        // An entry matches only if both libraries accept their values and the
                        // receiver still reports array elements.
                        if ((s1_.arrays.accepts(receiverNodeValue_) && s1_.numbers.accepts(nameNodeValue_)) && s1_.arrays.hasArrayElements(receiverNodeValue_)) {
                            return removeArray(receiverNodeValue_, nameNodeValue_, s1_.arrays, s1_.numbers);
                        }
                        s1_ = s1_.next;
                    }
                }
                if ((state & 0b1000) != 0 /* is-state_ ArrayNumbersUncached(InteropLibrary) */) {
                    // Uncached libraries have no parent, so this node is pushed as the
                    // encapsulating node. Anything raised during the call is then attributed to
                    // this node; the finally block restores the previous one.
                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        if ((INTEROP_LIBRARY_.getUncached(receiverNodeValue_).hasArrayElements(receiverNodeValue_))) {
                            return removeArray(receiverNodeValue_, nameNodeValue_, INTEROP_LIBRARY_.getUncached(receiverNodeValue_), INTEROP_LIBRARY_.getUncached(nameNodeValue_));
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                }
                if ((state & 0b10000) != 0 /* is-state_ ObjectMembersData(InteropLibrary, SLToMemberNode) */) {
                    ObjectMembersData s3_ = this.objectCache;
                    while (s3_ != null) {
                        if ((s3_.objects.accepts(receiverNodeValue_)) && s3_.objects.hasMembers(receiverNodeValue_)) {
                            return removeMember(receiverNodeValue_, nameNodeValue_, s3_.objects, s3_.asMember);
                        }
                        s3_ = s3_.next;
                    }
                }
                if ((state & 0b100000) != 0 /* is-state_ ObjectMembersUncached(InteropLibrary) */) {
                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        if ((INTEROP_LIBRARY_.getUncached(receiverNodeValue_).hasMembers(receiverNodeValue_))) {
                            return removeMember(receiverNodeValue_, nameNodeValue_, INTEROP_LIBRARY_.getUncached(receiverNodeValue_), memberNode);
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                }
            }
        }
        // Reached when no active path accepted the values. Compiled code is discarded and the
        // state is extended before running again.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(receiverNodeValue_, nameNodeValue_);
    }

    @TruffleBoundary
    private Object removeArray1Boundary(int state, LinkedList<?> receiverNodeList_, Object nameNodeValue_) {
        Node prev_ = NodeUtil.pushEncapsulatingNode(this);
        try {
          {
            return removeArray(receiverNodeList_, nameNodeValue_, INTEROP_LIBRARY_.getUncached(nameNodeValue_));
          }
        } finally {
            NodeUtil.popEncapsulatingNode(prev_);
        }
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        // The result is discarded; the removal itself still happens through executeGeneric.
        executeGeneric(frameValue);
    }

    /**
     * Chooses a path under the node lock and records it in state_ and exclude. The lock is always
     * released before the removal runs, so guest code never runs while the lock is held. hasLock
     * tells the finally block whether it still has to unlock.
     */
    private Object executeAndSpecialize(Object receiverNodeValue, Object nameNodeValue) {
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state = state_;
        int exclude = this.exclude;
        int oldState = state;
        int oldExclude = exclude;
        // Counting only happens if the node had already specialized. countCaches is compared
        // afterwards to detect chain growth.
        int oldCacheCount = state == 0 ? 0 : countCaches();
        try {
            if (receiverNodeValue instanceof LinkedList) {
                LinkedList<?> receiverNodeList = (LinkedList<?>) receiverNodeValue;
                // If exclude bit 0b1 is set, the list cache was abandoned earlier, so control goes
                // straight to the uncached list block.
                if ((exclude & 0b1) == 0) {
                    int count0_ = 0;
                    {
                        ListNumbersData s0_ = listCache;
                        if ((state & 0b1) != 0) {
                            // Walks the chain until an entry accepts the name. count0_ ends as the
                            // number of entries skipped, which is the chain length when nothing
                            // matched.
                            while (s0_ != null && !(s0_.numbers.accepts(nameNodeValue))) {
                                s0_ = s0_.next;
                                count0_++;
                            }
                        }
                        if (s0_ == null) {
                            // Limit of three entries. Example: with three entries and an
                            // unaccepted name, count0_ is 3, nothing is added, s0_ stays null, and
                            // the uncached block below takes over.
                            if (count0_ < 3) {
                                {
                                    // The new entry links to the current head, so it becomes the
                                    // new head. insert adopts it as a child of this node.
                                    s0_ = super.insert(new ListNumbersData(listCache));
                                    s0_.numbers = s0_.insertAccessor(INTEROP_LIBRARY_.create(nameNodeValue));
                                    listCache = s0_;
                                    state |= 0b1 /* add-state_ ListNumbersData(InteropLibrary) */;
                                    // The new state is published before unlocking, so other
                                    // threads see the entry before the removal runs.
                                    state_ = state;
                                }
                            }
                        }
                        if (s0_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return removeArray(receiverNodeList, nameNodeValue, s0_.numbers);
                        }
                    }
                }
                {
                    // Reached when the list cache is excluded or full. Any LinkedList receiver
                    // returns from this branch, so it never reaches the array or object checks
                    // here.
                    Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                    try {
                      {
                        exclude |= 0b1 /* add-exclude ListNumbersData(InteropLibrary) */;
                        this.exclude = exclude;
                        listCache = null;
                        // Clearing bit 0b1 and dropping listCache makes executeGeneric use only
                        // the uncached list path from now on.
                        state = (state & 0b11111110) /* remove-state_ ListNumbersData(InteropLibrary) */;
                        state |= 0b10 /* add-state_ ListNumbersUncached(InteropLibrary) */;
                        state_ = state;
                        lock.unlock();
                        hasLock = false;
                        return removeArray(receiverNodeList, nameNodeValue, INTEROP_LIBRARY_.getUncached(nameNodeValue));
                      }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev_);
                    }
                }
            }
            if ((exclude & 0b10) == 0) {
                int count1_ = 0;
                {
                    ArrayNumbersData s1_ = arrayCache;
                    if ((state & 0b100) != 0) {
                        // Same three-part match as the fast path. count1_ counts the entries that
                        // were skipped.
                        while (s1_ != null && !(s1_.arrays.accepts(receiverNodeValue) && s1_.numbers.accepts(nameNodeValue) && s1_.arrays.hasArrayElements(receiverNodeValue))) {
                            s1_ = s1_.next;
                            count1_++;
                        }
                    }
                    if (s1_ == null) {
                        {
                            // The receiver library is built before the guard because the guard
                            // hasArrayElements is evaluated through it.
                            InteropLibrary arrays__ = super.insert(INTEROP_LIBRARY_.create(receiverNodeValue));
                            if (arrays__.hasArrayElements(receiverNodeValue)) {
                                // A new entry is added only for an array receiver and while fewer
                                // than three entries exist. Otherwise s1_ stays null and the
                                // uncached array block is tried.
                                if (count1_ < 3) {
                                    {
                                        s1_ = super.insert(new ArrayNumbersData(arrayCache));
                                        s1_.arrays = s1_.insertAccessor(arrays__);
                                        s1_.numbers = s1_.insertAccessor(INTEROP_LIBRARY_.create(nameNodeValue));
                                        arrayCache = s1_;
                                        state |= 0b100 /* add-state_ ArrayNumbersData(InteropLibrary, InteropLibrary) */;
                                        state_ = state;
                                    }
                                }
                            }
                        }
                    }
                    if (s1_ != null) {
                        lock.unlock();
                        hasLock = false;
                        return removeArray(receiverNodeValue, nameNodeValue, s1_.arrays, s1_.numbers);
                    }
                }
            }
            {
                Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                try {
                    // Reached when the array cache is excluded or full, or the receiver is not an
                    // array. If the uncached library also reports no array elements, control moves
                    // on to the member paths without changing any state.
                    InteropLibrary arrays__ = INTEROP_LIBRARY_.getUncached(receiverNodeValue);
                    if (arrays__.hasArrayElements(receiverNodeValue)) {
                        exclude |= 0b10 /* add-exclude ArrayNumbersData(InteropLibrary, InteropLibrary) */;
                        this.exclude = exclude;
                        arrayCache = null;
                        state = (state & 0b11111011) /* remove-state_ ArrayNumbersData(InteropLibrary, InteropLibrary) */;
                        state |= 0b1000 /* add-state_ ArrayNumbersUncached(InteropLibrary) */;
                        state_ = state;
                        lock.unlock();
                        hasLock = false;
                        return removeArray(receiverNodeValue, nameNodeValue, arrays__, INTEROP_LIBRARY_.getUncached(nameNodeValue));
                    }
                } finally {
                    NodeUtil.popEncapsulatingNode(prev_);
                }
            }
            if ((exclude & 0b100) == 0) {
                int count3_ = 0;
                {
                    ObjectMembersData s3_ = objectCache;
                    if ((state & 0b10000) != 0) {
                        // An object entry is keyed only on the receiver. The name goes through
                        // asMember inside removeMember.
                        while (s3_ != null && !(s3_.objects.accepts(receiverNodeValue) && s3_.objects.hasMembers(receiverNodeValue))) {
                            s3_ = s3_.next;
                            count3_++;
                        }
                    }
                    if (s3_ == null) {
                        {
                            InteropLibrary objects__ = super.insert(INTEROP_LIBRARY_.create(receiverNodeValue));
                            if (objects__.hasMembers(receiverNodeValue)) {
                                // Same limit of three as the other chains. Each new entry gets its
                                // own SLToMemberNode next to its receiver library.
                                if (count3_ < 3) {
                                    {
                                        s3_ = super.insert(new ObjectMembersData(objectCache));
                                        s3_.objects = s3_.insertAccessor(objects__);
                                        s3_.asMember = s3_.insertAccessor(SLToMemberNodeGen.create());
                                        objectCache = s3_;
                                        state |= 0b10000 /* add-state_ ObjectMembersData(InteropLibrary, SLToMemberNode) */;
                                        state_ = state;
                                    }
                                }
                            }
                        }
                    }
                    if (s3_ != null) {
                        lock.unlock();
                        hasLock = false;
                        return removeMember(receiverNodeValue, nameNodeValue, s3_.objects, s3_.asMember);
                    }
                }
            }
            {
                Node prev_ = NodeUtil.pushEncapsulatingNode(this);
                try {
                    InteropLibrary objects__ = INTEROP_LIBRARY_.getUncached(receiverNodeValue);
                    if (objects__.hasMembers(receiverNodeValue)) {
                        // A fresh conversion node is inserted and stored in memberNode. The fast
                        // uncached object path passes this node to removeMember.
                        memberNode = super.insert(SLToMemberNodeGen.create());
                        exclude |= 0b100 /* add-exclude ObjectMembersData(InteropLibrary, SLToMemberNode) */;
                        this.exclude = exclude;
                        objectCache = null;
                        // Clearing the cached object bit and dropping objectCache leaves only the
                        // uncached object path active for members.
                        state = (state & 0b11101111) /* remove-state_ ObjectMembersData(InteropLibrary, SLToMemberNode) */;
                        state |= 0b100000 /* add-state_ ObjectMembersUncached(InteropLibrary) */;
                        state_ = state;
                        lock.unlock();
                        hasLock = false;
                        return removeMember(receiverNodeValue, nameNodeValue, objects__, memberNode);
                    }
                } finally {
                    NodeUtil.popEncapsulatingNode(prev_);
                }
            }
            // Thrown when the receiver is not a LinkedList and reports neither array elements nor
            // members. It carries both child nodes and both values.
            throw new UnsupportedSpecializationException(this, new Node[] 
            {
                this.receiverNode_,
                this.nameNode_}, receiverNodeValue, nameNodeValue);
        } finally {
            // Polymorphism is reported only for a node that had already specialized before this
            // call, so a first specialization is never reported.
            if (oldState != 0 || oldExclude != 0) {
                checkForPolymorphicSpecialize(oldState, oldExclude, oldCacheCount);
            }
            // Unlocks only when no branch has released the lock already. This covers the exception
            // path and paths that returned without a removal.
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    /**
     * Reports polymorphic specialization when state_ or exclude changed, or when a chain grew.
     * Example: old state 0b100 with one array entry, and this call added a second; countCaches now
     * returns 2 > 1, so a report is made.
     */
    private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCacheCount) {
        int state = this.state_;
        int exclude = this.exclude;
        if ((oldState ^ state) != 0 || (oldExclude ^ exclude) != 0 || oldCacheCount < countCaches()) {
            reportPolymorphicSpecialize();
        }
    }

    /**
     * Sums the lengths of the three chains. Because the inserts above cap each chain at three
     * entries, the result is at most nine.
     */
    private int countCaches() {
        int count = 0;
        {
            ListNumbersData node = listCache;
            while (node != null) {
                count++;
                node = node.next;
            }
        }
        {
            ArrayNumbersData node = arrayCache;
            while (node != null) {
                count++;
                node = node.next;
            }
        }
        {
            ObjectMembersData node = objectCache;
            while (node != null) {
                count++;
                node = node.next;
            }
        }
        return count;
    }

    @Override
    public NodeCost getCost() {
        int s = state_;
        if (s == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            // s & (s - 1) is zero only when exactly one state bit is set, meaning one path is
            // active.
            if ((s & (s - 1)) == 0 /* is-single-state_ */) {
                ListNumbersData s0_ = listCache;
                ArrayNumbersData s1_ = arrayCache;
                ObjectMembersData s3_ = objectCache;
                // MONOMORPHIC needs a single active path and no chain longer than one entry. For
                // example, state 0b100 with two array entries gives POLYMORPHIC.
                if ((s0_ == null || s0_.next == null) && (s1_ == null || s1_.next == null) && (s3_ == null || s3_.next == null)) {
                    return NodeCost.MONOMORPHIC;
                } else {
                    return NodeCost.POLYMORPHIC;
                }
            } else {
                return NodeCost.POLYMORPHIC;
            }
        }
    }

    /**
     * The only way to build the node, because the constructor is private.
     */
    public static SLRemovePropertyNode create(SLExpressionNode receiverNode, SLExpressionNode nameNode) {
        return new SLRemovePropertyNodeGen(receiverNode, nameNode);
    }

    @GeneratedBy(SLRemovePropertyNode.class)
    private static final class ListNumbersData extends Node {

        @Child ListNumbersData next;
        @Child InteropLibrary numbers;

        ListNumbersData(ListNumbersData next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            // Entries report NONE, so only the owning node's getCost describes the specialization.
            return NodeCost.NONE;
        }
        
        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }
    }

    @GeneratedBy(SLRemovePropertyNode.class)
    private static final class ArrayNumbersData extends Node {

        @Child ArrayNumbersData next;
        @Child InteropLibrary arrays;
        @Child InteropLibrary numbers;

        ArrayNumbersData(ArrayNumbersData next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }
        
        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }
    }

    @GeneratedBy(SLRemovePropertyNode.class)
    private static final class ObjectMembersData extends Node {

        @Child ObjectMembersData next;
        @Child InteropLibrary objects;
        @Child SLToMemberNode asMember;

        ObjectMembersData(ObjectMembersData next) {
            this.next = next;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }
        
        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }
    }
}
