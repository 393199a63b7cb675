/*
 * Builds the node for the new-object builtin and specializes it at run time. The singleton factory
 * reports the node class and its signature, and makes SLNewObjectBuiltinNodeGen from an array of
 * argument expressions, of which only the first is kept. On each call the node evaluates that one
 * argument and picks a path from the bits in `state`: an Object[] goes to newObject(Object[]), and
 * any other value that is not interop null goes to newObject(value, library). That library comes
 * from up to three cached InteropLibrary entries, or from the uncached library once the cached
 * path is excluded. When no active path accepts the value, execute leaves compiled code, and
 * executeAndSpecialize adds the matching path under the node lock and runs it.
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
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.NodeUtil;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLNewObjectBuiltin.class)
public final class SLNewObjectBuiltinFactory implements NodeFactory<SLNewObjectBuiltin> {

    /**
     * Resolved once per class: create() gives a library node specialized for one value, and
     * getUncached() gives the shared fallback used once caching is excluded.
     */
    private static final LibraryFactory<InteropLibrary> INTEROP_LIBRARY = LibraryFactory.resolve(InteropLibrary.class);
    
    /**
     * Made on the first getInstance call and reused after that.
     */
    private static SLNewObjectBuiltinFactory instance;

    public Class<SLNewObjectBuiltin> getNodeClass() {
        return SLNewObjectBuiltin.class;
    }

    private SLNewObjectBuiltinFactory() {
    }

    /**
     * The node has one child, the argument expression.
     */
    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class);
    }

    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    /**
     * Exactly one argument is accepted, and it must be null or an SLExpressionNode[]. A null array
     * reaches the constructor, which then leaves the child unset.
     */
    public SLNewObjectBuiltin createNode(Object... arguments) {
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLNewObjectBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLNewObjectBuiltinFactory();
        }
        return instance;
    }

    @GeneratedBy(SLNewObjectBuiltin.class)
    public static final class SLNewObjectBuiltinNodeGen extends SLNewObjectBuiltin {

        /**
         * Holds the first argument expression, or null when the array was null or empty.
         */
        @Child private SLExpressionNode argument0Node_;
        /**
         * Head of a linked list of cached libraries, with the newest entry first. It is set to
         * null when the node switches to the uncached path.
         */
        @Child private NewObject1Data newObject1Cache;
        /**
         * Active paths: 0b1 is Object[], 0b10 is cached interop and 0b100 is uncached interop.
         * Several bits may be set at once.
         */
        @CompilerDirectives.CompilationFinal private int state;
        /**
         * Bit 0b1 means the cached interop path was given up for the uncached one and must never
         * be re-added.
         */
        @CompilerDirectives.CompilationFinal private int exclude;

        private SLNewObjectBuiltinNodeGen(SLExpressionNode[] arguments) {
            argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
        protected Object execute(VirtualFrame frameValue) {
            int state = this.state;
            Object argument0Value = argument0Node_.executeGeneric(frameValue);
            // Arrays are tested first, so while bit 0b1 is set an Object[] never reaches the
            // interop paths.
            if ((state & 0b1) != 0 && argument0Value instanceof Object[]) {
                Object[] argument0Value_ = (Object[]) argument0Value;
                return newObject(argument0Value_);
            }
            if ((state & 0b110) != 0) {
                if ((state & 0b010) != 0) {
                    // An entry matches only if its library accepts this exact value and the value
                    // is not interop null. A null value finds no entry and ends up in
                    // respecialization.
                    for (NewObject1Data s = newObject1Cache; s != null; s = s.next) {
                        if (s.values.accepts(argument0Value) && !s.values.isNull(argument0Value)) {
                            return newObject(argument0Value, s.values);
                        }
                    }
                }
                if ((state & 0b100) != 0) {
                    // Makes this node the encapsulating node for the uncached library calls. It is
                    // popped in finally, so the previous node comes back even if isNull or
                    // newObject throws.
                    Node prev = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        if (!INTEROP_LIBRARY.getUncached(argument0Value).isNull(argument0Value)) {
                            return newObject(argument0Value, INTEROP_LIBRARY.getUncached(argument0Value));
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev);
                    }
                }
            }
            // No active path took the value, so compiled code is invalidated before `state`
            // changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        private Object executeAndSpecialize(Object argument0Value) {
            // hasLock records whether a path already released the lock before calling newObject.
            // That way the outer finally unlocks exactly once, and newObject never runs under the
            // lock.
            Lock lock = getLock();
            boolean hasLock = true;
            lock.lock();
            try {
                int state = this.state;
                int exclude = this.exclude;
                int oldState = state;
                int oldExclude = exclude;
                // The cache list is walked only when the node is already specialized. For a fresh
                // node the count is 0.
                int oldCacheCount = state == 0 ? 0 : countCaches();
                try {
                    if (argument0Value instanceof Object[]) {
                        Object[] argument0Value_ = (Object[]) argument0Value;
                        this.state = state = state | 0b1;
                        lock.unlock();
                        hasLock = false;
                        return newObject(argument0Value_);
                    }
                    // Only while exclude is 0 may the cached path be used or extended.
                    if (exclude == 0) {
                        int count0_ = 0;
                        NewObject1Data s0_ = newObject1Cache;
                        if ((state & 0b10) != 0) {
                            // After the scan, count0_ is the number of entries checked when none
                            // matched.
                            while (s0_ != null) {
                                if (s0_.values.accepts(argument0Value)) {
                                    if (!(s0_.values.isNull(argument0Value))) {
                                        break;
                                    }
                                }
                                s0_ = s0_.next;
                                count0_++;
                            }
                        }
                        if (s0_ == null) {
                            InteropLibrary values = super.insert(INTEROP_LIBRARY.create(argument0Value));
                            // An interop-null value gets no entry, so s0_ stays null and control
                            // reaches the uncached check, which also rejects it.
                            if (!(values.isNull(argument0Value))) {
                                // Caps the list at three entries. For example, with three entries
                                // and no match, count0_ is 3, nothing is added and the value falls
                                // to the uncached path.
                                if (count0_ < (3)) {
                                    // The new entry is prepended and adopted as a child, so the
                                    // fast path sees it first.
                                    s0_ = super.insert(new NewObject1Data(newObject1Cache));
                                    s0_.values = s0_.insertAccessor(values);
                                    newObject1Cache = s0_;
                                    this.state = state = state | 0b10;
                                }
                            }
                        }
                        if (s0_ != null) {
                            lock.unlock();
                            hasLock = false;
                            return newObject(argument0Value, s0_.values);
                        }
                    }
                    Node prev = NodeUtil.pushEncapsulatingNode(this);
                    try {
                        InteropLibrary values_ = INTEROP_LIBRARY.getUncached(argument0Value);
                        if (!(values_.isNull(argument0Value))) {
                            // Switching to uncached sets the exclude bit, drops the cache list and
                            // clears bit 0b10 (0xfffffffd clears only that bit). After that the
                            // cached path can never run or be re-added.
                            this.exclude = exclude = exclude | 0b1;
                            newObject1Cache = null;
                            state = (state & 0xfffffffd);
                            this.state = state = state | 0b100;
                            lock.unlock();
                            hasLock = false;
                            return newObject(argument0Value, values_);
                        }
                    } finally {
                        NodeUtil.popEncapsulatingNode(prev);
                    }
                    // Reached for a non-array value that is interop null.
                    throw new UnsupportedSpecializationException(this, new Node[] {argument0Node_}, argument0Value);
                } finally {
                    // The first specialization from a blank node is not reported. Later changes
                    // are checked even when the call throws.
                    if (oldState != 0 || oldExclude != 0) {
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
            int newState = this.state;
            int newExclude = this.exclude;
            // Reports a change when a bit in state or exclude flipped, or when the cache list
            // grew.
            if ((oldState ^ newState) != 0 || (oldExclude ^ newExclude) != 0 || oldCacheCount < countCaches()) {
                reportPolymorphicSpecialize();
            }
        }

        private int countCaches() {
            int count = 0;
            {
                NewObject1Data cache__ = newObject1Cache;
                while (cache__ != null) {
                    count++;
                    cache__ = cache__.next;
                }
            }
            return count;
        }

        public NodeCost getCost() {
            int state = this.state;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else if ((state & (state - 1)) == 0 /* is-single-active */) {
                NewObject1Data cache1 = newObject1Cache;
                if (cache1 == null || cache1.next == null) {
                    return NodeCost.MONOMORPHIC;
                }
            }
            return NodeCost.POLYMORPHIC;
        }

        @GeneratedBy(SLNewObjectBuiltin.class)
        private static final class NewObject1Data extends Node {

            @Child NewObject1Data next;
            @Child InteropLibrary values;

            NewObject1Data(NewObject1Data next) {
                this.next = next;
            }

            @Override
            public NodeCost getCost() {
                return NodeCost.NONE;
            }

            <T extends Node> T insertAccessor(T n) {
                return super.insert(n);
            }

        }
    }

    /**
     * Only this path builds the node, whether it is called directly or through createNode.
     */
    public static SLNewObjectBuiltin create(SLExpressionNode[] arguments) {
        return new SLNewObjectBuiltinNodeGen(arguments);
    }

}
