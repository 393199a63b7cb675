/*
 * Performs a property write: it evaluates a receiver, a name and a value child, then passes them
 * to one of the inherited write overloads, chosen by receiver kind (SLReflection, Java List,
 * interop array, or any other interop object). The bit field state_ records which routes are
 * active, and exclude_ records which cached routes were given up. executeGeneric tries the active
 * routes in a fixed order and falls back to executeAndSpecialize, under the node lock, when none
 * matches. The NumbersData, ArraysNumbersData and ObjectData chains each hold up to three cached
 * InteropLibrary instances before their route switches to uncached libraries.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNodeGen;
import com.github.brisator.nmsl.runtime.SLReflection;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLWritePropertyNode.class)
public final class SLWritePropertyNodeGen extends SLWritePropertyNode {

    /**
     * Resolved once per class and shared by every instance; it supplies both the cached libraries
     * stored in the chains and the uncached ones used by the fallback routes.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY_ = LibraryFactory.resolve(InteropLibrary.class);

    /**
     * Child expressions for receiver, name and value; each is executed exactly once per write, in
     * that order.
     */
    @Child private SLExpressionNode receiverNode_;
    @Child private SLExpressionNode nameNode_;
    @Child private SLExpressionNode valueNode_;

    /**
     * Bits: 0b1 reflection, 0b10 cached list, 0b100 uncached list, 0b1000 cached array, 0b10000
     * uncached array, 0b100000 cached object, 0b1000000 uncached object. Being compilation-final,
     * compiled code treats it as a constant, so every change goes through invalidation.
     */
    @CompilerDirectives.CompilationFinal private int state_;
    /**
     * Bits 0b1, 0b10 and 0b100 mark the cached list, array and object routes as permanently
     * abandoned, so executeAndSpecialize never rebuilds their chains.
     */
    @CompilerDirectives.CompilationFinal private int exclude_;

    /**
     * Member conversion node for the reflection route, created on first use of that route.
     */
    @Child private SLToMemberNode reflectionAsMember_;
    /**
     * Heads of the cache chains; new entries are prepended, so the most recently added entry is
     * tried first.
     */
    @Child private NumbersData numbersCache_;
    @Child private ArraysNumbersData arraysCache_;
    @Child private ObjectData objectCache_;
    /**
     * Member conversion node shared by every uncached object write; set just before the uncached
     * object bit is turned on.
     */
    @Child private SLToMemberNode genericAsMember_;

    private SLWritePropertyNodeGen(SLExpressionNode receiverNode, SLExpressionNode nameNode, SLExpressionNode valueNode) {
        this.receiverNode_ = receiverNode;
        this.nameNode_ = nameNode;
        this.valueNode_ = valueNode;
    }

    /**
     * Chain loops are unrolled in compiled code; this is bounded because each chain holds at most
     * three entries and is constant under the compilation-final state.
     */
    @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
        // Reads the state once so all checks below see one consistent value even if another thread
        // specializes meanwhile.
        int state = state_;
        Object receiverNodeValue_ = this.receiverNode_.executeGeneric(frameValue);
        Object nameNodeValue_ = this.nameNode_.executeGeneric(frameValue);
        Object valueNodeValue_ = this.valueNode_.executeGeneric(frameValue);
        // State zero means nothing is specialized yet, so control goes straight to specialization.
        if (state != 0 /* is-active */) {
            // The reflection route is checked first, so an SLReflection receiver never reaches the
            // list, array or object routes here.
            if ((state & 0b1) != 0 /* is-state_ reflection write */ && receiverNodeValue_ instanceof SLReflection) {
                SLReflection receiverNodeValue_1_ = (SLReflection) receiverNodeValue_;
                return write(frameValue, receiverNodeValue_1_, nameNodeValue_, valueNodeValue_, this.reflectionAsMember_);
            }
            // A List receiver that no active list route handles drops through to the array and
            // object checks below before respecializing.
            if ((state & 0b110) != 0 /* is-state_ (cached list write || uncached list write) */ && receiverNodeValue_ instanceof List) {
                List<?> receiverNodeValue_1_ = (List<?>) receiverNodeValue_;
                if ((state & 0b10) != 0) {
                    // The cached list route keys only on the name, via each entry's library
                    // accepting it; the list receiver itself is not checked against the entry.
                    for (NumbersData s0_ = this.numbersCache_; s0_ != null; s0_ = s0_.next_) {
                        if (s0_.numbers_.accepts(nameNodeValue_)) {
                            {
                                InteropLibrary numbers__ = s0_.numbers_;
                                return write(receiverNodeValue_1_, nameNodeValue_, valueNodeValue_, numbers__);
                            }
                        }
                    }
                }
                // Reached when no cached entry accepted the name, or when the cached list route
                // was excluded.
                if ((state & 0b100) != 0 /* is-state_ uncached list write */) {
                    return writeListBoundary(state, receiverNodeValue_1_, nameNodeValue_, valueNodeValue_);
                }
            }
            // Mask 0b1111000 is the union of the four array and object bits, letting one test skip
            // the whole group.
            if ((state & 0b1111000) != 0 /* is-state_ (cached array write || uncached array write || cached object write || uncached object write) */) {
                if ((state & 0b1000) != 0 /* is-state_ cached array write */) {
                    for (ArraysNumbersData s1_ = this.arraysCache_; s1_ != null; s1_ = s1_.next_) {
                        // An entry matches only if its array library accepts the receiver, its
                        // number library accepts the name, and the receiver still reports array
                        // elements.
                        if (s1_.arrays_.accepts(receiverNodeValue_) && s1_.numbers_.accepts(nameNodeValue_) && s1_.arrays_.hasArrayElements(receiverNodeValue_)) {
                            {
                                InteropLibrary arrays__ = s1_.arrays_;
                                InteropLibrary numbers__ = s1_.numbers_;
                                return write(receiverNodeValue_, nameNodeValue_, valueNodeValue_, arrays__, numbers__);
                            }
                        }
                    }
                }
                // Guarded on hasArrayElements, so a non-array receiver falls through to the object
                // routes.
                if ((state & 0b10000) != 0 /* is-state_ uncached array write */) {
                    {
                        // Uncached libraries are not adopted into the tree; pushing this node
                        // makes it the encapsulating node for their calls until the finally block
                        // restores the previous one.
                        Node prevNode_ = NodeUtil.pushEncapsulatingNode(this);
                        try {
                            if (INTEROP_LIBRARY_.getUncached(receiverNodeValue_).hasArrayElements(receiverNodeValue_)) {
                                return write(receiverNodeValue_, nameNodeValue_, valueNodeValue_, INTEROP_LIBRARY_.getUncached(receiverNodeValue_), INTEROP_LIBRARY_.getUncached(nameNodeValue_));
                            }
                        } finally {
                            NodeUtil.popEncapsulatingNode(prevNode_);
                        }
                    }
                }
                // Cached object entries key only on their library accepting the receiver; each
                // entry carries its own member conversion node.
                if ((state & 0b100000) != 0 /* is-state_ cached object write */) {
                    for (ObjectData s3_ = this.objectCache_; s3_ != null; s3_ = s3_.next_) {
                        if (s3_.objectLibrary_.accepts(receiverNodeValue_)) {
                            {
                                InteropLibrary objectLibrary__ = s3_.objectLibrary_;
                                return write(receiverNodeValue_, nameNodeValue_, valueNodeValue_, objectLibrary__, s3_.asMember_);
                            }
                        }
                    }
                }
                // The uncached object route takes any receiver, so once active it ends the search
                // whenever earlier routes missed.
                if ((state & 0b1000000) != 0 /* is-state_ uncached object write */) {
                    return writeObjectBoundary(state, receiverNodeValue_, nameNodeValue_, valueNodeValue_);
                }
            }
        }
        // Leaves compiled code and invalidates it, since the state is about to change.
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(frameValue, receiverNodeValue_, nameNodeValue_, valueNodeValue_);
    }

    /**
     * Boundary so the uncached library lookup and call are kept out of compiled code; the name's
     * uncached library serves as the number library for the list write.
     */
    @CompilerDirectives.TruffleBoundary
    private Object writeListBoundary(int state, List<?> receiverNodeValue_, Object nameNodeValue_, Object valueNodeValue_) {
        {
            Node prevNode_ = NodeUtil.pushEncapsulatingNode(this);
            try {
                return write(receiverNodeValue_, nameNodeValue_, valueNodeValue_, INTEROP_LIBRARY_.getUncached(nameNodeValue_));
            } finally {
                NodeUtil.popEncapsulatingNode(prevNode_);
            }
        }
    }

    /**
     * Same arrangement as writeListBoundary, but it writes through the receiver's uncached library
     * and the shared genericAsMember_ node.
     */
    @CompilerDirectives.TruffleBoundary
    private Object writeObjectBoundary(int state, Object receiverNodeValue_, Object nameNodeValue_, Object valueNodeValue_) {
        {
            Node prevNode_ = NodeUtil.pushEncapsulatingNode(this);
            try {
                return write(receiverNodeValue_, nameNodeValue_, valueNodeValue_, INTEROP_LIBRARY_.getUncached(receiverNodeValue_), this.genericAsMember_);
            } finally {
                NodeUtil.popEncapsulatingNode(prevNode_);
            }
        }
    }

    /**
     * Runs the full write and discards its result.
     */
    @Override
    public void executeVoid(VirtualFrame frameValue) {
        executeGeneric(frameValue);
        return;
    }

    /**
     * Picks the first route that applies, in the same order executeGeneric tests them, updating
     * caches, state_ and exclude_ under the lock. Every branch ends in a return, because the
     * uncached object block accepts anything.
     */
    private Object executeAndSpecialize(VirtualFrame frameValue, Object receiverNodeValue, Object nameNodeValue, Object valueNodeValue) {
        // Held while chains and bits change. It is released before each write call (with hasLock
        // cleared), so the write itself runs unlocked and the finally block does not unlock twice.
        Lock lock = getLock();
        boolean hasLock = true;
        lock.lock();
        int state = state_;
        int exclude = exclude_;
        int oldState_ = state;
        int oldExclude_ = exclude;
        // Cache count before this call, used afterwards to detect growth; skipped when state is
        // zero, because then there are no chains to count.
        int oldCount_ = state == 0 ? 0 : countCaches();
        try {
            {
                if (receiverNodeValue instanceof SLReflection) {
                    SLReflection receiverNodeValue_ = (SLReflection) receiverNodeValue;
                    // A fresh member node is inserted each time this branch runs, replacing any
                    // earlier one.
                    this.reflectionAsMember_ = super.insert(SLToMemberNodeGen.create());
                    state_ = state = state | 0b1 /* add-state_ reflection write */;
                    lock.unlock();
                    hasLock = false;
                    return write(frameValue, receiverNodeValue_, nameNodeValue, valueNodeValue, this.reflectionAsMember_);
                }
                // Any List receiver returns inside this block, either cached or uncached, so lists
                // never reach the array or object routes here.
                if (receiverNodeValue instanceof List) {
                    List<?> receiverNodeValue_ = (List<?>) receiverNodeValue;
                    // Skipped once exclusion bit 0b1 is set, going straight to the uncached list
                    // route.
                    if ((exclude & 0b1) == 0 /* is-not-exclude cached list write */) {
                        int count0_ = 0;
                        NumbersData s0_ = this.numbersCache_;
                        // Walks the chain looking for an entry whose library accepts the name,
                        // counting the entries passed.
                        if ((state & 0b10) != 0 /* is-state_ cached list write */) {
                            while (s0_ != null) {
                                if (s0_.numbers_.accepts(nameNodeValue)) {
                                    break;
                                }
                                s0_ = s0_.next_;
                                count0_++;
                            }
                        }
                        if (s0_ == null) {
                            // Limit of three: with entries for three name kinds already present, a
                            // fourth kind leaves s0_ null and falls through to the uncached route.
                            if (count0_ < (3)) {
                                // Prepends a new entry whose next is the old head, then adopts a
                                // library created for this name.
                                s0_ = super.insert(new NumbersData(numbersCache_));
                                s0_.numbers_ = s0_.insertAccessor(INTEROP_LIBRARY_.create(nameNodeValue));
                                this.numbersCache_ = s0_;
                                state_ = state = state | 0b10 /* add-state_ cached list write */;
                            }
                        }
                        if (s0_ != null) {
                            {
                                InteropLibrary numbers__ = s0_.numbers_;
                                lock.unlock();
                                hasLock = false;
                                return write(receiverNodeValue_, nameNodeValue, valueNodeValue, numbers__);
                            }
                        }
                    }
                    {
                        // Switching to uncached drops the whole list chain, clears bit 0b10 and
                        // sets 0b100, so later list writes always use the boundary path.
                        Node prevNode_ = NodeUtil.pushEncapsulatingNode(this);
                        try {
                            exclude_ = exclude = exclude | 0b1 /* add-exclude cached list write */;
                            this.numbersCache_ = null;
                            state = state & 0xfffffffd /* remove-state_ cached list write */;
                            state_ = state = state | 0b100 /* add-state_ uncached list write */;
                            lock.unlock();
                            hasLock = false;
                            return write(receiverNodeValue_, nameNodeValue, valueNodeValue, INTEROP_LIBRARY_.getUncached(nameNodeValue));
                        } finally {
                            NodeUtil.popEncapsulatingNode(prevNode_);
                        }
                    }
                }
                // Uses the same count-and-limit scheme as the list route, but an entry needs three
                // guards to match.
                if ((exclude & 0b10) == 0 /* is-not-exclude cached array write */) {
                    int count1_ = 0;
                    ArraysNumbersData s1_ = this.arraysCache_;
                    if ((state & 0b1000) != 0 /* is-state_ cached array write */) {
                        while (s1_ != null) {
                            if (s1_.arrays_.accepts(receiverNodeValue) && s1_.numbers_.accepts(nameNodeValue) && s1_.arrays_.hasArrayElements(receiverNodeValue)) {
                                break;
                            }
                            s1_ = s1_.next_;
                            count1_++;
                        }
                    }
                    if (s1_ == null) {
                        InteropLibrary arrays__ = super.insert(INTEROP_LIBRARY_.create(receiverNodeValue));
                        // A receiver without array elements gets no entry, so s1_ stays null and
                        // the uncached check below also fails, leading on to the object routes.
                        if (arrays__.hasArrayElements(receiverNodeValue)) {
                            if (count1_ < (3)) {
                                s1_ = super.insert(new ArraysNumbersData(arraysCache_));
                                s1_.arrays_ = s1_.insertAccessor(arrays__);
                                s1_.numbers_ = s1_.insertAccessor(INTEROP_LIBRARY_.create(nameNodeValue));
                                this.arraysCache_ = s1_;
                                state_ = state = state | 0b1000 /* add-state_ cached array write */;
                            }
                        }
                    }
                    if (s1_ != null) {
                        {
                            InteropLibrary arrays__1 = s1_.arrays_;
                            InteropLibrary numbers__1 = s1_.numbers_;
                            lock.unlock();
                            hasLock = false;
                            return write(receiverNodeValue, nameNodeValue, valueNodeValue, arrays__1, numbers__1);
                        }
                    }
                }
                {
                    // Reached after the array cache is full or excluded, or for non-array
                    // receivers. Only array receivers switch the node to uncached array mode here.
                    Node prevNode_1 = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        InteropLibrary arrays__ = INTEROP_LIBRARY_.getUncached(receiverNodeValue);
                        if (arrays__.hasArrayElements(receiverNodeValue)) {
                            exclude_ = exclude = exclude | 0b10 /* add-exclude cached array write */;
                            this.arraysCache_ = null;
                            state = state & 0xfffffff7 /* remove-state_ cached array write */;
                            state_ = state = state | 0b10000 /* add-state_ uncached array write */;
                            lock.unlock();
                            hasLock = false;
                            return write(receiverNodeValue, nameNodeValue, valueNodeValue, arrays__, INTEROP_LIBRARY_.getUncached(nameNodeValue));
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevNode_1);
                    }
                }
                // Object entries key on the receiver alone. A fourth receiver kind after three
                // cached ones moves the node to the uncached object route.
                if ((exclude & 0b100) == 0 /* is-not-exclude cached object write */) {
                    int count2_ = 0;
                    ObjectData s3_ = this.objectCache_;
                    if ((state & 0b100000) != 0 /* is-state_ cached object write */) {
                        while (s3_ != null) {
                            if (s3_.objectLibrary_.accepts(receiverNodeValue)) {
                                break;
                            }
                            s3_ = s3_.next_;
                            count2_++;
                        }
                    }
                    if (s3_ == null) {
                        if (count2_ < (3)) {
                            s3_ = super.insert(new ObjectData(objectCache_));
                            s3_.objectLibrary_ = s3_.insertAccessor(INTEROP_LIBRARY_.create(receiverNodeValue));
                            s3_.asMember_ = s3_.insertAccessor(SLToMemberNodeGen.create());
                            this.objectCache_ = s3_;
                            state_ = state = state | 0b100000 /* add-state_ cached object write */;
                        }
                    }
                    if (s3_ != null) {
                        {
                            InteropLibrary objectLibrary__ = s3_.objectLibrary_;
                            lock.unlock();
                            hasLock = false;
                            return write(receiverNodeValue, nameNodeValue, valueNodeValue, objectLibrary__, s3_.asMember_);
                        }
                    }
                }
                {
                    Node prevNode_2 = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        // The member node is inserted before the state bit is published, so
                        // executeGeneric never sees the uncached object bit without
                        // genericAsMember_ set.
                        this.genericAsMember_ = super.insert(SLToMemberNodeGen.create());
                        exclude_ = exclude = exclude | 0b100 /* add-exclude cached object write */;
                        this.objectCache_ = null;
                        state = state & 0xffffffdf /* remove-state_ cached object write */;
                        state_ = state = state | 0b1000000 /* add-state_ uncached object write */;
                        lock.unlock();
                        hasLock = false;
                        return write(receiverNodeValue, nameNodeValue, valueNodeValue, INTEROP_LIBRARY_.getUncached(receiverNodeValue), this.genericAsMember_);
                    } finally {
                        NodeUtil.popEncapsulatingNode(prevNode_2);
                    }
                }
            }
        } finally {
            // The first specialization from an untouched node is not reported; later calls that
            // change the shape are checked.
            if (oldState_ != 0 || oldExclude_ != 0) {
                checkForPolymorphicSpecialize(oldState_, oldExclude_, oldCount_);
            }
            if (hasLock) {
                lock.unlock();
            }
        }
    }

    /**
     * Reports polymorphic specialization if any state or exclusion bit flipped, or if the chains
     * gained entries. For example, going from one to two cached object entries leaves the bits
     * unchanged but raises the count from 1 to 2, so it reports.
     */
    private void checkForPolymorphicSpecialize(int oldState, int oldExclude, int oldCount) {
        int newState_ = state_;
        int newExclude_ = exclude_;
        if ((oldState ^ newState_) != 0 || (oldExclude ^ newExclude_) != 0 || oldCount < countCaches()) {
            reportPolymorphicSpecialize();
        }
    }

    /**
     * Total entries across all three chains; each chain is capped at three, so the result is at
     * most nine.
     */
    private int countCaches() {
        int count = 0;
        for (NumbersData s0_ = this.numbersCache_; s0_ != null; s0_ = s0_.next_) {
            count++;
        }
        for (ArraysNumbersData s1_ = this.arraysCache_; s1_ != null; s1_ = s1_.next_) {
            count++;
        }
        for (ObjectData s3_ = this.objectCache_; s3_ != null; s3_ = s3_.next_) {
            count++;
        }
        return count;
    }

    @Override
    public NodeCost getCost() {
        int state = state_;
        if (state == 0) {
            return NodeCost.UNINITIALIZED;
        } else {
            // state & (state - 1) clears the lowest set bit; zero means exactly one route is
            // active. For example, 0b1000 & 0b0111 is 0, while 0b1010 & 0b1001 is 0b1000.
            if ((state & (state - 1)) == 0 /* is-single-state_ */) {
                NumbersData numbersCache__ = this.numbersCache_;
                ArraysNumbersData arraysCache__ = this.arraysCache_;
                ObjectData objectCache__ = this.objectCache_;
                // Monomorphic only when every chain has at most one entry; a single active route
                // with two cached entries still counts as polymorphic.
                if ((numbersCache__ == null || numbersCache__.next_ == null) && (arraysCache__ == null || arraysCache__.next_ == null) && (objectCache__ == null || objectCache__.next_ == null)) {
                    return NodeCost.MONOMORPHIC;
                }
            }
        }
        return NodeCost.POLYMORPHIC;
    }

    /**
     * Factory used by callers to build the node; it starts with state zero and empty chains.
     */
    public static SLWritePropertyNode create(SLExpressionNode receiverNode, SLExpressionNode nameNode, SLExpressionNode valueNode) {
        return new SLWritePropertyNodeGen(receiverNode, nameNode, valueNode);
    }

    /**
     * One cached list entry: a library for a name kind that has been seen. It reports cost NONE,
     * so only the outer node contributes to cost.
     */
    @GeneratedBy(SLWritePropertyNode.class)
    private static final class NumbersData extends Node {

        @Child NumbersData next_;
        @Child InteropLibrary numbers_;

        NumbersData(NumbersData next_) {
            this.next_ = next_;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        /**
         * Exposes the protected insert so the outer node can adopt children under this entry
         * rather than under itself.
         */
        @SuppressWarnings("unused")
        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }
    /**
     * One cached array entry pairing the receiver's library with the name's library; both must
     * accept for the entry to match.
     */
    @GeneratedBy(SLWritePropertyNode.class)
    private static final class ArraysNumbersData extends Node {

        @Child ArraysNumbersData next_;
        @Child InteropLibrary arrays_;
        @Child InteropLibrary numbers_;

        ArraysNumbersData(ArraysNumbersData next_) {
            this.next_ = next_;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        @SuppressWarnings("unused")
        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }
    /**
     * One cached object entry holding the receiver's library and a member conversion node owned by
     * this entry alone.
     */
    @GeneratedBy(SLWritePropertyNode.class)
    private static final class ObjectData extends Node {

        @Child ObjectData next_;
        @Child InteropLibrary objectLibrary_;
        @Child SLToMemberNode asMember_;

        ObjectData(ObjectData next_) {
            this.next_ = next_;
        }

        @Override
        public NodeCost getCost() {
            return NodeCost.NONE;
        }

        @SuppressWarnings("unused")
        <T extends Node> T insertAccessor(T node) {
            return super.insert(node);
        }

    }
}
