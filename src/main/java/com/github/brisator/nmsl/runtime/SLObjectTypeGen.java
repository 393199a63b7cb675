/*
 * Implements the interop messages for DynamicObject receivers whose dynamic dispatch resolves to
 * SLObjectType: member listing, existence checks, member reads and writes, instantiation and array
 * access. Every message is forwarded to static specializations on SLObjectType. The static
 * initializer registers an export whose factory methods build one of two InteropLibrary variants:
 * an uncached one that always takes the generic path, and a cached one that keeps per-message
 * inline caches keyed by shape (and member name) of up to three linked entries each. The cached
 * fast paths read stateBits and the cache lists without locking. When nothing fits, they drop
 * compiled code and call an AndSpecialize method, which under the node lock either adds a cache
 * entry or switches the message to its generic form by setting excludeBits.
 */
package com.github.brisator.nmsl.runtime;

import com.oracle.truffle.api.Assumption;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.DynamicDispatchLibrary;
import com.oracle.truffle.api.library.LibraryExport;
import com.oracle.truffle.api.library.LibraryFactory;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Location;
import com.oracle.truffle.api.object.Shape;

import java.util.LinkedList;
import java.util.concurrent.locks.Lock;

@GeneratedBy(value = SLObjectType.class)
final class SLObjectTypeGen {

    /**
     * Resolved once and shared by both variants. The uncached variant takes an uncached dispatch
     * library from it; the cached variant creates one per library instance and adopts it as a
     * child.
     */
    private static final LibraryFactory<DynamicDispatchLibrary> DYNAMIC_DISPATCH_LIBRARY = LibraryFactory.resolve(DynamicDispatchLibrary.class);

    static {
        // Runs when the class initializes. Registering the export under SLObjectType.class means a
        // DynamicObject whose dispatch library reports SLObjectType.class gets its InteropLibrary
        // from createUncached or createCached below.
        LibraryExport.register(SLObjectType.class, new SLObjectTypeGen.InteropLibraryExports());
    }

    private SLObjectTypeGen() {
        // no instances
    }

    @GeneratedBy(value = SLObjectType.class)
    private static final class InteropLibraryExports extends LibraryExport<InteropLibrary> {

        private InteropLibraryExports() {
            // Declares the export for InteropLibrary with DynamicObject as the receiver class; the
            // third argument marks it as not being a default export.
            super(InteropLibrary.class, DynamicObject.class, false);
        }

        @Override
        protected InteropLibrary createUncached(Object receiver) {
            // Builds a new library on every call. The assert only checks when assertions are
            // enabled; otherwise a wrong receiver surfaces later at the cast inside a message.
            assert receiver instanceof DynamicObject;
            return new SLObjectTypeGen.InteropLibraryExports.Uncached(receiver);
        }

        @Override
        protected InteropLibrary createCached(Object receiver) {
            // A new cached library starts with stateBits and excludeBits at zero, so the first
            // call to each cached message falls through to its AndSpecialize method.
            assert receiver instanceof DynamicObject;
            return new SLObjectTypeGen.InteropLibraryExports.Cached(receiver);
        }

        /**
         * Uncached variant: it is never adopted. Every message is
         * behind a TruffleBoundary and calls the generic specialization directly, with no caches
         * or state bits.
         */
        @GeneratedBy(value = SLObjectType.class)
        private static final class Uncached extends InteropLibrary {

            /**
             * Set in the constructor from the uncached factory and read only by accepts; it is
             * never inserted, in line with this library never being adopted.
             */
            @Node.Child private DynamicDispatchLibrary dynamicDispatch;

            Uncached(Object receiver) {
                this.dynamicDispatch = SLObjectTypeGen.DYNAMIC_DISPATCH_LIBRARY.getUncached(receiver);
            }

            @SuppressWarnings("static-method")
            public boolean isAdoptable() {
                // False keeps this instance from being made a child of any node, which matches it
                // holding no per-site state.
                return false;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean accepts(Object receiver) {
                // A receiver matches only when the dispatch library accepts it and resolves it to
                // SLObjectType.class. A DynamicObject that dispatches to any other class is
                // rejected, and the asserts at the top of each message rely on this check.
                return dynamicDispatch.accepts(receiver) && (dynamicDispatch.dispatch(receiver)) == SLObjectType.class;
            }

            @SuppressWarnings("static-method")
            public NodeCost getCost() {
                // A fixed cost report; nothing in this variant changes with the receivers it sees.
                return NodeCost.MEGAMORPHIC;
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasMembers(Object receiver) {
                // Each message starts with this assert, which only runs with assertions enabled;
                // the cast that follows is what fails on a receiver that is not a DynamicObject.
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.hasMembers(((DynamicObject) receiver));
            }

            @CompilerDirectives.TruffleBoundary
            public Object getMembers(Object receiver, boolean arg0) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) receiver;
                return SLObjectType.GetMembers.doGeneric(receiver_, arg0);
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isMemberReadable(Object receiver, String arg0) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) receiver;
                // Readable, modifiable and removable are all answered by the same ExistsMember
                // check, so for this type a member is either all three or none of them.
                return SLObjectType.ExistsMember.doGeneric(receiver_, arg0);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readMember(Object receiver, String arg0) throws UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) receiver;
                // The two conditions are complementary. A valid shape is read through
                // readUncached; an invalidated shape goes to updateShape, which receives the same
                // arguments and supplies the read result.
                if (receiver_.getShape().isValid()) {
                    return SLObjectType.ReadMember.readUncached(receiver_, arg0);
                }
                if (!receiver_.getShape().isValid()) {
                    return SLObjectType.ReadMember.updateShape(receiver_, arg0);
                }
                throw new UnsupportedSpecializationException(this, new Node[]{null, null},
                        new Object[]{receiver_, arg0});
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isMemberModifiable(Object receiver, String arg0) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) receiver;
                return SLObjectType.ExistsMember.doGeneric(receiver_, arg0);
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isMemberRemovable(Object receiver, String arg0) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) receiver;
                return SLObjectType.ExistsMember.doGeneric(receiver_, arg0);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void writeMember(Object receiver, String arg0, Object arg1) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) receiver;
                // Same split as readMember: a valid shape writes through writeUncached and an
                // invalid one through updateShape. Each branch returns, so exactly one of them
                // runs.
                if (receiver_.getShape().isValid()) {
                    SLObjectType.WriteMember.writeUncached(receiver_, arg0, arg1);
                    return;
                }
                if (!receiver_.getShape().isValid()) {
                    SLObjectType.WriteMember.updateShape(receiver_, arg0, arg1);
                    return;
                }
                throw new UnsupportedSpecializationException(this, new Node[]{null, null, null},
                        new Object[]{receiver_, arg0, arg1});
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isInstantiable(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.isInstantiable(((DynamicObject) receiver));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object instantiate(Object receiver, Object... arg0) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The varargs array is forwarded unchanged; the arity and argument-type exceptions
                // come from SLObjectType.instantiate.
                return SLObjectType.instantiate(((DynamicObject) receiver), arg0);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public boolean hasArrayElements(Object receiver) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                // The array messages forward directly; whether a receiver has elements, their
                // count and their values come entirely from SLObjectType.
                return SLObjectType.hasArrayElements(((DynamicObject) receiver));
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public void removeMember(Object receiver, String arg0) throws UnsupportedMessageException, UnknownIdentifierException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SLObjectType.removeMember(((DynamicObject) receiver), arg0);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public Object readArrayElement(Object receiver, long arg0) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.readArrayElement(((DynamicObject) receiver), arg0);
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isArrayElementReadable(Object receiver, long arg0) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.isArrayElementReadable(((DynamicObject) receiver), arg0);
            }

            @Override
            @CompilerDirectives.TruffleBoundary
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.getArraySize(((DynamicObject) receiver));
            }

            @CompilerDirectives.TruffleBoundary
            public boolean isMemberInsertable(Object receiver, String arg0) {
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) receiver;
                // Unlike the other messages, this one hands the library instance itself to
                // SLObjectType.isMemberInsertable.
                return SLObjectType.isMemberInsertable(receiver_, arg0, this);
            }
        }

        /**
         * Adopted variant that specializes its cached messages on the receivers it sees. The
         * stateBits layout is 0b1 and 0b10 for getMembers cached and generic, and 0b100 and 0b1000
         * for member existence cached and generic. Bits 0b10000, 0b100000 and 0b1000000 are
         * readMember cached, uncached and updateShape. Bits 0b10000000 to 0b10000000000 are
         * writeMember existing-property, new-property, uncached and updateShape. excludeBits uses
         * 0b1, 0b10, 0b100, 0b1000 and 0b10000 for the five caches in that same order.
         */
        @GeneratedBy(value = SLObjectType.class)
        private static final class Cached extends InteropLibrary {

            /**
             * Inserted as a child in the constructor, so it is adopted together with this library;
             * the messages obtain their receiver through its cast.
             */
            @Node.Child private DynamicDispatchLibrary dynamicDispatch;

            // bit flags of the active specializations
            @CompilerDirectives.CompilationFinal private int stateBits;

            // bit flags of the cached specializations replaced by their generic form
            @CompilerDirectives.CompilationFinal private int excludeBits;

            Cached(Object receiver) {
                // insert adopts the created dispatch library under this node before any message
                // runs.
                this.dynamicDispatch = insert(SLObjectTypeGen.DYNAMIC_DISPATCH_LIBRARY.create(receiver));
            }

            @Override
            public boolean accepts(Object receiver) {
                // There is no boundary here, unlike in the uncached variant, so the dispatch check
                // can be compiled into the calling code.
                return dynamicDispatch.accepts(receiver) && (dynamicDispatch.dispatch(receiver)) == SLObjectType.class;
            }

            public NodeCost getCost() {
                int stateBits_ = stateBits;
                // Only the two getMembers bits are consulted. Zero means no getMembers call has
                // specialized yet.
                if ((stateBits_ & 0b11) == 0) {
                    return NodeCost.UNINITIALIZED;
                }
                // x & (x - 1) clears the lowest set bit, so the result is zero when at most one
                // bit is set. For example, 0b01 gives 1 & 0 = 0, while 0b11 gives 3 & 2 = 2. One
                // active specialization with at most one cache entry counts as monomorphic;
                // everything else is polymorphic.
                if ((stateBits_ & 0b11 & ((stateBits_ & 0b11) - 1)) == 0) {
                    SLObjectTypeGen.InteropLibraryExports.Cached.GetMembersCachedData s0_ = getMembersCache_;
                    if (s0_ == null || s0_.next_ == null) {
                        return NodeCost.MONOMORPHIC;
                    }
                }
                return NodeCost.POLYMORPHIC;
            }

            @Override
            public boolean hasMembers(Object receiver) {
                // assertAdopted fails under assertions if this cached library was not inserted
                // into a node tree. Unlike in the uncached variant, the receiver comes from
                // dynamicDispatch.cast.
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.hasMembers(((DynamicObject) dynamicDispatch.cast(receiver)));
            }

            /**
             * One getMembers cache entry: the key list computed once for a shape, chained through
             * next_ with the newest entry first. Its fields are compilation final, so they are
             * only set while the entry is built under the lock, before it becomes the list head.
             */
            @GeneratedBy(value = SLObjectType.class)
            private static final class GetMembersCachedData {

                @CompilerDirectives.CompilationFinal SLObjectTypeGen.InteropLibraryExports.Cached.GetMembersCachedData next_;

                @CompilerDirectives.CompilationFinal Shape shape;

                @CompilerDirectives.CompilationFinal LinkedList<?> keys;

                GetMembersCachedData(SLObjectTypeGen.InteropLibraryExports.Cached.GetMembersCachedData next_) {
                    this.next_ = next_;
                }
            }

            @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
            public Object getMembers(Object receiver, boolean arg0) throws UnsupportedMessageException {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) dynamicDispatch.cast(receiver);
                int stateBits_ = stateBits;
                // The entry loop is unrolled during partial evaluation, which stays bounded
                // because a list never grows past three entries. The key is the shape alone; arg0
                // is not part of it.
                if ((stateBits_ & 0b11) != 0) {
                    if ((stateBits_ & 0b1) != 0) {
                        SLObjectTypeGen.InteropLibraryExports.Cached.GetMembersCachedData s0_ = this.getMembersCache_;
                        while (s0_ != null) {
                            // Shapes are compared by reference, so a structurally equal but
                            // distinct Shape counts as a miss.
                            if (receiver_.getShape() == s0_.shape) {
                                return SLObjectType.GetMembers.doCached(receiver_, arg0, s0_.shape, s0_.keys);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    // Bit 0b10 is only ever set together with clearing 0b1 and emptying the list,
                    // so once generic is on, the cached walk above is skipped.
                    if ((stateBits_ & 0b10) != 0) {
                        return SLObjectType.GetMembers.doGeneric(receiver_, arg0);
                    }
                }
                // No enabled specialization fit. Compiled code that assumed the current state is
                // discarded before the state changes, as the compilation-final fields require.
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return getMembersAndSpecialize(receiver_, arg0);
            }

            /**
             * Runs in the interpreter under the node lock. The locals stateBits and excludeBits
             * shadow the fields and are written back as this.x = x |= bit, so local and field stay
             * in step. The outcomes are: reuse the entry for the receiver's shape, add a new
             * entry, or, with three entries present, drop the cache and switch to doGeneric.
             */
            private LinkedList<?> getMembersAndSpecialize(DynamicObject receiver_, boolean arg0_) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                int stateBits = this.stateBits;
                int excludeBits = this.excludeBits;
                try {
                    // Once the exclude bit is set, the cache is skipped entirely, so no entries
                    // are created again for this library.
                    if ((excludeBits & 0b1) == 0) {
                        int count0_ = 0;
                        SLObjectTypeGen.InteropLibraryExports.Cached.GetMembersCachedData cache = this.getMembersCache_;
                        if ((stateBits & 0b1) != 0) {
                            // Walks the list looking for the receiver's shape; when there is no
                            // hit, count0_ ends equal to the list length.
                            while (cache != null && receiver_.getShape() != cache.shape) {
                                cache = cache.next_;
                                count0_++;
                            }
                        }
                        if (cache == null) {
                            Shape shape__ = receiver_.getShape();
                            // With three entries already present, count0_ is 3, no fourth entry is
                            // added, and control falls through to the generic switch below.
                            if (receiver_.getShape() == shape__ && count0_ < 3) {
                                // New entries are prepended, so the fast path tries the latest
                                // shape first; doGeneric supplies the key list stored in the
                                // entry.
                                cache = new SLObjectTypeGen.InteropLibraryExports.Cached.GetMembersCachedData(this.getMembersCache_);
                                cache.shape = shape__;
                                cache.keys = SLObjectType.GetMembers.doGeneric(receiver_, arg0_);
                                this.getMembersCache_ = cache;
                                this.stateBits = stateBits |= 0b1;
                            }
                        }
                        // The lock is released before calling into SLObjectType, and hasLock is
                        // cleared so the finally block does not unlock a second time.
                        if (cache != null) {
                            lock.unlock();
                            hasLock = false;
                            return SLObjectType.GetMembers.doCached(receiver_, arg0_, cache.shape, cache.keys);
                        }
                    }
                    // Example: a fourth distinct shape arrives while three are cached. Bit 0b1
                    // goes into excludeBits, the list is dropped, and stateBits moves from 0b01 to
                    // 0b10, so every later call takes doGeneric.
                    this.excludeBits = excludeBits |= 0b1;
                    this.getMembersCache_ = null;
                    stateBits &= ~0b1;
                    this.stateBits = stateBits |= 0b10;
                    lock.unlock();
                    hasLock = false;
                    return SLObjectType.GetMembers.doGeneric(receiver_, arg0_);
                } finally {
                    // The lock is still held here only when something before an explicit unlock
                    // threw, such as doGeneric while a new entry was being filled.
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Cache entry keyed on shape identity and member name, holding the existence result
             * computed once by doGeneric. One list serves isMemberReadable, isMemberModifiable and
             * isMemberRemovable.
             */
            @GeneratedBy(value = SLObjectType.class)
            private static final class ExistsMemberCachedData {

                @CompilerDirectives.CompilationFinal SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData next_;

                @CompilerDirectives.CompilationFinal Shape shape;

                @CompilerDirectives.CompilationFinal String cachedName;

                @CompilerDirectives.CompilationFinal boolean result;

                ExistsMemberCachedData(SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData next_) {
                    this.next_ = next_;
                }
            }

            @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
            public boolean isMemberReadable(Object receiver, String arg0) {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) dynamicDispatch.cast(receiver);
                int stateBits_ = stateBits;
                // A hit needs the same Shape object and an equal name, and the stored result goes
                // to doCached. Bits 0b100 and 0b1000 are shared with the modifiable and removable
                // checks, so a specialization made through any of the three applies to all of
                // them.
                if ((stateBits_ & 0b1100) != 0) {
                    if ((stateBits_ & 0b100) != 0) {
                        SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData s0_ = this.existsMemberCache_;
                        while (s0_ != null) {
                            if (receiver_.getShape() == s0_.shape && s0_.cachedName.equals(arg0)) {
                                return SLObjectType.ExistsMember.doCached(receiver_, arg0, s0_.shape, s0_.cachedName, s0_.result);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((stateBits_ & 0b1000) != 0) {
                        // As with getMembers, this bit is set only after the existence cache was
                        // emptied and excluded.
                        return SLObjectType.ExistsMember.doGeneric(receiver_, arg0);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                // All three existence messages specialize through this same routine and so share
                // its entries.
                return existsMemberAndSpecialize(receiver_, arg0);
            }

            private boolean existsMemberAndSpecialize(DynamicObject receiver_, String arg0_) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                int stateBits = this.stateBits;
                int excludeBits = this.excludeBits;
                try {
                    // Same scheme as getMembers, using exclude bit 0b10 and up to three distinct
                    // (shape, name) pairs. Example: with entries for names a, b and c on one
                    // shape, asking for d finds no hit with count0_ = 3. The cache is then
                    // dropped, and bit 0b1000 routes all three messages to doGeneric.
                    if ((excludeBits & 0b10) == 0) {
                        int count0_ = 0;
                        SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData cache = this.existsMemberCache_;
                        if ((stateBits & 0b100) != 0) {
                            // An entry is skipped unless both shape and name match; count0_ counts
                            // the skipped entries.
                            while (cache != null && (receiver_.getShape() != cache.shape
                                    || !cache.cachedName.equals(arg0_))) {
                                cache = cache.next_;
                                count0_++;
                            }
                        }
                        if (cache == null) {
                            Shape shape__ = receiver_.getShape();
                            if (receiver_.getShape() == shape__ && count0_ < 3) {
                                cache = new SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData(this.existsMemberCache_);
                                cache.shape = shape__;
                                cache.cachedName = arg0_;
                                cache.result = SLObjectType.ExistsMember.doGeneric(receiver_, arg0_);
                                this.existsMemberCache_ = cache;
                                this.stateBits = stateBits |= 0b100;
                            }
                        }
                        if (cache != null) {
                            lock.unlock();
                            hasLock = false;
                            return SLObjectType.ExistsMember.doCached(receiver_, arg0_, cache.shape, cache.cachedName, cache.result);
                        }
                    }
                    this.excludeBits = excludeBits |= 0b10;
                    this.existsMemberCache_ = null;
                    stateBits &= ~0b100;
                    this.stateBits = stateBits |= 0b1000;
                    lock.unlock();
                    hasLock = false;
                    return SLObjectType.ExistsMember.doGeneric(receiver_, arg0_);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
            public boolean isMemberModifiable(Object receiver, String arg0) {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) dynamicDispatch.cast(receiver);
                int stateBits_ = stateBits;
                // Same lookup as isMemberReadable, over the shared list and bits.
                if ((stateBits_ & 0b1100) != 0) {
                    if ((stateBits_ & 0b100) != 0) {
                        SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData s0_ = this.existsMemberCache_;
                        while (s0_ != null) {
                            if (receiver_.getShape() == s0_.shape && s0_.cachedName.equals(arg0)) {
                                return SLObjectType.ExistsMember.doCached(receiver_, arg0, s0_.shape, s0_.cachedName, s0_.result);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((stateBits_ & 0b1000) != 0) {
                        return SLObjectType.ExistsMember.doGeneric(receiver_, arg0);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return existsMemberAndSpecialize(receiver_, arg0);
            }

            @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
            public boolean isMemberRemovable(Object receiver, String arg0) {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) dynamicDispatch.cast(receiver);
                int stateBits_ = stateBits;
                if ((stateBits_ & 0b1100) != 0) {
                    if ((stateBits_ & 0b100) != 0) {
                        SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData s0_ = this.existsMemberCache_;
                        while (s0_ != null) {
                            if (receiver_.getShape() == s0_.shape && s0_.cachedName.equals(arg0)) {
                                return SLObjectType.ExistsMember.doCached(receiver_, arg0, s0_.shape, s0_.cachedName, s0_.result);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((stateBits_ & 0b1000) != 0) {
                        return SLObjectType.ExistsMember.doGeneric(receiver_, arg0);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return existsMemberAndSpecialize(receiver_, arg0);
            }

            /**
             * Read cache entry holding the name and shape key, the Location looked up in that
             * shape for the name, and the shape's valid assumption captured when the entry was
             * made.
             */
            @GeneratedBy(value = SLObjectType.class)
            private static final class ReadMemberReadCachedData {

                @CompilerDirectives.CompilationFinal SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData next_;

                @CompilerDirectives.CompilationFinal String cachedName;

                @CompilerDirectives.CompilationFinal Shape cachedShape;

                @CompilerDirectives.CompilationFinal Location location;

                @CompilerDirectives.CompilationFinal Assumption assumption;

                ReadMemberReadCachedData(SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData next_) {
                    this.next_ = next_;
                }
            }

            @Override
            @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
            public Object readMember(Object receiver, String arg0) throws UnsupportedMessageException, UnknownIdentifierException {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) dynamicDispatch.cast(receiver);
                int stateBits_ = stateBits;
                // Each entry's assumption is tested before its key. Once its shape has been
                // invalidated, the entry is unlinked and the call respecializes, so the stored
                // Location is not used again.
                if ((stateBits_ & 0b1110000) != 0) {
                    if ((stateBits_ & 0b10000) != 0) {
                        SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData s0_ = this.readMemberReadCache_;
                        while (s0_ != null) {
                            if (!Assumption.isValidAssumption(s0_.assumption)) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                removeReadCached_(s0_);
                                return readMemberAndSpecialize(receiver_, arg0);
                            }
                            // A match on the identical shape and an equal name lets readCached use
                            // the stored location without another lookup.
                            if (receiver_.getShape() == s0_.cachedShape && s0_.cachedName.equals(arg0)) {
                                return SLObjectType.ReadMember.readCached(receiver_, arg0, s0_.cachedName, s0_.cachedShape, s0_.location);
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    // The two generic paths are split by shape validity, mirroring the uncached
                    // variant; each has its own bit because they are enabled separately.
                    if ((stateBits_ & 0b100000) != 0 && receiver_.getShape().isValid()) {
                        return SLObjectType.ReadMember.readUncached(receiver_, arg0);
                    }
                    if ((stateBits_ & 0b1000000) != 0 && !receiver_.getShape().isValid()) {
                        return SLObjectType.ReadMember.updateShape(receiver_, arg0);
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                return readMemberAndSpecialize(receiver_, arg0);
            }

            /**
             * An entry is reused only when shape, name and a still-valid assumption all match. A
             * new entry requires the shape's assumption to be valid at creation and fewer than
             * three entries. Otherwise a valid shape excludes the cache (0b100), drops the list
             * and enables readUncached (0b100000). An invalid shape only enables updateShape
             * (0b1000000) and leaves the cache as it is.
             */
            private Object readMemberAndSpecialize(DynamicObject receiver_, String arg0_) throws UnknownIdentifierException {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                int stateBits = this.stateBits;
                int excludeBits = this.excludeBits;
                try {
                    if ((excludeBits & 0b100) == 0) {
                        int count0_ = 0;
                        SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData cache = this.readMemberReadCache_;
                        if ((stateBits & 0b10000) != 0) {
                            while (cache != null && (receiver_.getShape() != cache.cachedShape
                                    || !cache.cachedName.equals(arg0_)
                                    || cache.assumption != null && !Assumption.isValidAssumption(cache.assumption))) {
                                cache = cache.next_;
                                count0_++;
                            }
                        }
                        if (cache == null) {
                            Shape shape__ = receiver_.getShape();
                            if (receiver_.getShape() == shape__) {
                                // The assumption comes from the receiver's own shape, so
                                // invalidating that shape voids the entry on its next use.
                                Assumption assumption__ = shape__.getValidAssumption();
                                if (Assumption.isValidAssumption(assumption__) && count0_ < 3) {
                                    cache = new SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData(this.readMemberReadCache_);
                                    cache.cachedName = arg0_;
                                    cache.cachedShape = shape__;
                                    // The location is resolved once here and reused on every later
                                    // hit of this entry.
                                    cache.location = SLObjectType.ReadMember.lookupLocation(shape__, arg0_);
                                    cache.assumption = assumption__;
                                    this.readMemberReadCache_ = cache;
                                    this.stateBits = stateBits |= 0b10000;
                                }
                            }
                        }
                        if (cache != null) {
                            lock.unlock();
                            hasLock = false;
                            return SLObjectType.ReadMember.readCached(receiver_, arg0_, cache.cachedName, cache.cachedShape, cache.location);
                        }
                    }
                    if (receiver_.getShape().isValid()) {
                        this.excludeBits = excludeBits |= 0b100;
                        this.readMemberReadCache_ = null;
                        stateBits &= ~0b10000;
                        this.stateBits = stateBits |= 0b100000;
                        lock.unlock();
                        hasLock = false;
                        return SLObjectType.ReadMember.readUncached(receiver_, arg0_);
                    }
                    if (receiver_.getShape().isValid()) {
                        throw new UnsupportedSpecializationException(this, new Node[]{null, null},
                                new Object[]{receiver_, arg0_});
                    }
                    // Reached only with an invalid shape. The read cache is not excluded here, so
                    // later calls on valid shapes can still add entries.
                    this.stateBits = stateBits |= 0b1000000;
                    lock.unlock();
                    hasLock = false;
                    return SLObjectType.ReadMember.updateShape(receiver_, arg0_);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Unlinks the given entry by identity under the lock, with cur_ tracking the
             * predecessor. If the entry is no longer in the list, nothing changes. When the list
             * becomes empty, bit 0b10000 is cleared so the fast path skips the walk; the exclude
             * bit is untouched, so the cache can be filled again.
             */
            void removeReadCached_(Object search_) {
                Lock lock = getLock();
                lock.lock();
                try {
                    SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData cur_ = null;
                    SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData next_ = this.readMemberReadCache_;
                    SEARCH:
                    while (next_ != null) {
                        if (next_ != search_) {
                            cur_ = next_;
                            next_ = next_.next_;
                            continue SEARCH;
                        }
                        // cur_ is still null only when the match is the head of the list.
                        if (cur_ == null) {
                            this.readMemberReadCache_ = next_.next_;
                        } else {
                            cur_.next_ = next_.next_;
                        }
                        break SEARCH;
                    }
                    if (this.readMemberReadCache_ == null) {
                        this.stateBits &= ~0b10000;
                    }
                } finally {
                    lock.unlock();
                }
            }

            /**
             * Entry for writes to a property that already exists: the name, the shape it was found
             * in, the Location to set, and that shape's valid assumption.
             */
            @GeneratedBy(value = SLObjectType.class)
            private static final class WriteMemberWriteExistingPropertyCachedData {

                @CompilerDirectives.CompilationFinal SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData next_;

                @CompilerDirectives.CompilationFinal String cachedName;

                @CompilerDirectives.CompilationFinal Shape shape;

                @CompilerDirectives.CompilationFinal Location location;

                @CompilerDirectives.CompilationFinal Assumption assumption;

                WriteMemberWriteExistingPropertyCachedData(SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData next_) {
                    this.next_ = next_;
                }
            }

            /**
             * Entry for writes that add a property: the receiver's shape before the write, the
             * shape defineProperty produced for the name, the Location in that new shape, and the
             * valid assumptions of both shapes. oldLocation is stored as null, recording that the
             * name was absent from the old shape.
             */
            @GeneratedBy(value = SLObjectType.class)
            private static final class WriteMemberWriteNewPropertyCachedData {

                @CompilerDirectives.CompilationFinal SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData next_;

                @CompilerDirectives.CompilationFinal Object cachedName;

                @CompilerDirectives.CompilationFinal Shape oldShape;

                @CompilerDirectives.CompilationFinal Location oldLocation;

                @CompilerDirectives.CompilationFinal Shape newShape;

                @CompilerDirectives.CompilationFinal Location newLocation;

                @CompilerDirectives.CompilationFinal Assumption oldAssumption;

                @CompilerDirectives.CompilationFinal Assumption newAssumption;

                WriteMemberWriteNewPropertyCachedData(SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData next_) {
                    this.next_ = next_;
                }
            }

            @Override
            @ExplodeLoop(kind = ExplodeLoop.LoopExplosionKind.FULL_EXPLODE_UNTIL_RETURN)
            public void writeMember(Object receiver, String arg0, Object arg1) throws UnsupportedMessageException, UnknownIdentifierException, UnsupportedTypeException {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) dynamicDispatch.cast(receiver);
                int stateBits_ = stateBits;
                // Order matters here: existing-property entries are tried first, then new-property
                // entries, then the generic write for valid shapes, then updateShape. An entry
                // whose key matches but whose location cannot take arg1 is passed over, not used.
                if ((stateBits_ & 0b11110000000) != 0) {
                    if ((stateBits_ & 0b00010000000) != 0) {
                        SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData s0_ = this.writeMemberWriteExistingPropertyCache_;
                        while (s0_ != null) {
                            // An invalidated assumption unlinks the entry and respecializes this
                            // call instead of continuing the walk.
                            if (!Assumption.isValidAssumption(s0_.assumption)) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                removeWriteExistingPropertyCached_(s0_);
                                writeMemberAndSpecialize(receiver_, arg0, arg1);
                                return;
                            }
                            // The match uses SLObjectType.shapeCheck rather than plain identity;
                            // canSet then decides whether the stored location accepts this value.
                            if (s0_.cachedName.equals(arg0) && SLObjectType.shapeCheck(s0_.shape, receiver_)) {
                                assert s0_.location != null;
                                if (SLObjectType.WriteMember.canSet(s0_.location, arg1)) {
                                    SLObjectType.WriteMember.writeExistingPropertyCached(receiver_, arg0, arg1, s0_.cachedName, s0_.shape, s0_.location);
                                    return;
                                }
                            }
                            s0_ = s0_.next_;
                        }
                    }
                    if ((stateBits_ & 0b00100000000) != 0) {
                        SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData s1_ = this.writeMemberWriteNewPropertyCache_;
                        while (s1_ != null) {
                            // Both shapes must still be valid; if either assumption has been
                            // invalidated, the entry is removed.
                            if (!Assumption.isValidAssumption(s1_.oldAssumption) || !Assumption.isValidAssumption(s1_.newAssumption)) {
                                CompilerDirectives.transferToInterpreterAndInvalidate();
                                removeWriteNewPropertyCached_(s1_);
                                writeMemberAndSpecialize(receiver_, arg0, arg1);
                                return;
                            }
                            // A hit requires the receiver to still be in the old shape;
                            // writeNewPropertyCached receives both shapes and the new location.
                            if (s1_.cachedName.equals(arg0) && receiver_.getShape() == s1_.oldShape) {
                                assert s1_.oldLocation == null;
                                if (SLObjectType.WriteMember.canStore(s1_.newLocation, arg1)) {
                                    SLObjectType.WriteMember.writeNewPropertyCached(receiver_, arg0, arg1, s1_.cachedName, s1_.oldShape, s1_.oldLocation, s1_.newShape, s1_.newLocation);
                                    return;
                                }
                            }
                            s1_ = s1_.next_;
                        }
                    }
                    // Bit 0b01000000000 is set only together with emptying and excluding both
                    // write caches, so by then the two walks above are skipped.
                    if ((stateBits_ & 0b01000000000) != 0 && receiver_.getShape().isValid()) {
                        SLObjectType.WriteMember.writeUncached(receiver_, arg0, arg1);
                        return;
                    }
                    if ((stateBits_ & 0b10000000000) != 0 && !receiver_.getShape().isValid()) {
                        SLObjectType.WriteMember.updateShape(receiver_, arg0, arg1);
                        return;
                    }
                }
                CompilerDirectives.transferToInterpreterAndInvalidate();
                writeMemberAndSpecialize(receiver_, arg0, arg1);
            }

            /**
             * Tries, in order: an existing-property entry (exclude bit 0b1000), a new-property
             * entry (exclude bit 0b10000), the generic write, and updateShape. Each cache allows
             * up to three entries, counted separately in count0_ and count1_.
             */
            private void writeMemberAndSpecialize(DynamicObject receiver_, String arg0_, Object arg1_) {
                Lock lock = getLock();
                boolean hasLock = true;
                lock.lock();
                int stateBits = this.stateBits;
                int excludeBits = this.excludeBits;
                try {
                    if ((excludeBits & 0b1000) == 0) {
                        int count0_ = 0;
                        SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData cache = this.writeMemberWriteExistingPropertyCache_;
                        if ((stateBits & 0b00010000000) != 0) {
                            while (cache != null) {
                                if (cache.cachedName.equals(arg0_) && SLObjectType.shapeCheck(cache.shape, receiver_)) {
                                    assert cache.location != null;
                                    // The walk breaks on the first usable entry, leaving cache
                                    // non-null; cache is null, and a new entry considered, only
                                    // when the walk runs to the end.
                                    if (SLObjectType.WriteMember.canSet(cache.location, arg1_) && (cache.assumption == null
                                            || Assumption.isValidAssumption(cache.assumption))) {
                                        break;
                                    }
                                }
                                cache = cache.next_;
                                count0_++;
                            }
                        }
                        if (cache == null) {
                            Shape shape__ = receiver_.getShape();
                            if (SLObjectType.shapeCheck(shape__, receiver_)) {
                                // A non-null location whose canSet accepts the value makes this an
                                // existing-property write; a null location leaves the write to the
                                // new-property cache below.
                                Location location__ = SLObjectType.WriteMember.lookupLocation(shape__, arg0_, arg1_);
                                if (location__ != null && SLObjectType.WriteMember.canSet(location__, arg1_)) {
                                    Assumption assumption__ = shape__.getValidAssumption();
                                    if (Assumption.isValidAssumption(assumption__) && count0_ < 3) {
                                        cache = new SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData(this.writeMemberWriteExistingPropertyCache_);
                                        cache.cachedName = arg0_;
                                        cache.shape = shape__;
                                        cache.location = location__;
                                        cache.assumption = assumption__;
                                        this.writeMemberWriteExistingPropertyCache_ = cache;
                                        this.stateBits = stateBits |= 0b00010000000;
                                    }
                                }
                            }
                        }
                        if (cache != null) {
                            lock.unlock();
                            hasLock = false;
                            SLObjectType.WriteMember.writeExistingPropertyCached(receiver_, arg0_, arg1_, cache.cachedName, cache.shape, cache.location);
                            return;
                        }
                    }
                    // Reached when the existing-property cache is excluded or could not serve this
                    // write, for example because the name is absent from the receiver's shape.
                    if ((excludeBits & 0b10000) == 0) {
                        int count1_ = 0;
                        SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData cache1 = this.writeMemberWriteNewPropertyCache_;
                        if ((stateBits & 0b00100000000) != 0) {
                            while (cache1 != null) {
                                if (cache1.cachedName.equals(arg0_) && receiver_.getShape() == cache1.oldShape) {
                                    assert cache1.oldLocation == null;
                                    if (SLObjectType.WriteMember.canStore(cache1.newLocation, arg1_)
                                            && (cache1.oldAssumption == null
                                            || Assumption.isValidAssumption(cache1.oldAssumption)) && (cache1.newAssumption
                                            == null || Assumption.isValidAssumption(cache1.newAssumption))) {
                                        break;
                                    }
                                }
                                cache1 = cache1.next_;
                                count1_++;
                            }
                        }
                        if (cache1 == null) {
                            Shape oldShape__ = receiver_.getShape();
                            if (receiver_.getShape() == oldShape__) {
                                Location oldLocation__ = SLObjectType.WriteMember.lookupLocation(oldShape__, arg0_, arg1_);
                                // Only a name absent from the current shape qualifies.
                                // defineProperty builds the shape that includes it, and the value
                                // must be storable in the resulting location.
                                if (oldLocation__ == null) {
                                    Shape newShape__ = SLObjectType.WriteMember.defineProperty(oldShape__, arg0_, arg1_);
                                    Location newLocation__ = SLObjectType.WriteMember.lookupLocation(newShape__, arg0_);
                                    if (SLObjectType.WriteMember.canStore(newLocation__, arg1_)) {
                                        Assumption oldAssumption__ = oldShape__.getValidAssumption();
                                        if (Assumption.isValidAssumption(oldAssumption__)) {
                                            Assumption newAssumption__ = newShape__.getValidAssumption();
                                            // Both shapes' assumptions must be valid when the
                                            // entry is made. Example: writing a new name x to an
                                            // object in shape S records S, the new shape S2, x's
                                            // location in S2, and both assumptions.
                                            if (Assumption.isValidAssumption(newAssumption__) && count1_ < 3) {
                                                cache1 = new SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData(this.writeMemberWriteNewPropertyCache_);
                                                cache1.cachedName = arg0_;
                                                cache1.oldShape = oldShape__;
                                                cache1.oldLocation = oldLocation__;
                                                cache1.newShape = newShape__;
                                                cache1.newLocation = newLocation__;
                                                cache1.oldAssumption = oldAssumption__;
                                                cache1.newAssumption = newAssumption__;
                                                this.writeMemberWriteNewPropertyCache_ = cache1;
                                                this.stateBits = stateBits |= 0b00100000000;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        if (cache1 != null) {
                            lock.unlock();
                            hasLock = false;
                            SLObjectType.WriteMember.writeNewPropertyCached(receiver_, arg0_, arg1_, cache1.cachedName, cache1.oldShape, cache1.oldLocation, cache1.newShape, cache1.newLocation);
                            return;
                        }
                    }
                    // Falling back to the generic write gives up both write caches at once:
                    // excludeBits gets 0b11000, both lists are dropped, and bits 0b00110000000 are
                    // cleared before 0b01000000000 is set.
                    if (receiver_.getShape().isValid()) {
                        this.excludeBits = excludeBits |= 0b11000;
                        this.writeMemberWriteExistingPropertyCache_ = null;
                        this.writeMemberWriteNewPropertyCache_ = null;
                        stateBits &= ~0b00110000000;
                        this.stateBits = stateBits |= 0b01000000000;
                        lock.unlock();
                        hasLock = false;
                        SLObjectType.WriteMember.writeUncached(receiver_, arg0_, arg1_);
                        return;
                    }
                    if (receiver_.getShape().isValid()) {
                        throw new UnsupportedSpecializationException(this, new Node[]{null, null, null},
                                new Object[]{receiver_, arg0_, arg1_});
                    }
                    // Invalid shape: updateShape is enabled alongside any existing write caches,
                    // and none of them is excluded.
                    this.stateBits = stateBits |= 0b10000000000;
                    lock.unlock();
                    hasLock = false;
                    SLObjectType.WriteMember.updateShape(receiver_, arg0_, arg1_);
                } finally {
                    if (hasLock) {
                        lock.unlock();
                    }
                }
            }

            /**
             * Same unlinking as removeReadCached_, applied to the existing-property list; an
             * emptied list clears bit 0b00010000000 without excluding the cache.
             */
            void removeWriteExistingPropertyCached_(Object search_) {
                Lock lock = getLock();
                lock.lock();
                try {
                    SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData cur_ = null;
                    SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData next_ = this.writeMemberWriteExistingPropertyCache_;
                    SEARCH:
                    while (next_ != null) {
                        if (next_ != search_) {
                            cur_ = next_;
                            next_ = next_.next_;
                            continue SEARCH;
                        }
                        if (cur_ == null) {
                            this.writeMemberWriteExistingPropertyCache_ = next_.next_;
                        } else {
                            cur_.next_ = next_.next_;
                        }
                        break SEARCH;
                    }
                    if (this.writeMemberWriteExistingPropertyCache_ == null) {
                        this.stateBits &= ~0b00010000000;
                    }
                } finally {
                    lock.unlock();
                }
            }

            /**
             * Same unlinking for the new-property list; an emptied list clears bit 0b00100000000.
             */
            void removeWriteNewPropertyCached_(Object search_) {
                Lock lock = getLock();
                lock.lock();
                try {
                    SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData cur_ = null;
                    SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData next_ = this.writeMemberWriteNewPropertyCache_;
                    SEARCH:
                    while (next_ != null) {
                        if (next_ != search_) {
                            cur_ = next_;
                            next_ = next_.next_;
                            continue SEARCH;
                        }
                        if (cur_ == null) {
                            this.writeMemberWriteNewPropertyCache_ = next_.next_;
                        } else {
                            cur_.next_ = next_.next_;
                        }
                        break SEARCH;
                    }
                    if (this.writeMemberWriteNewPropertyCache_ == null) {
                        this.stateBits &= ~0b00100000000;
                    }
                } finally {
                    lock.unlock();
                }
            }

            /**
             * Heads of the five cache lists: null until a first entry is made, and set back to
             * null when their specialization is excluded. Compiled code treats them as constants,
             * so each change happens in the interpreter after transferToInterpreterAndInvalidate.
             */
            @CompilerDirectives.CompilationFinal private SLObjectTypeGen.InteropLibraryExports.Cached.GetMembersCachedData getMembersCache_;
            @CompilerDirectives.CompilationFinal private SLObjectTypeGen.InteropLibraryExports.Cached.ExistsMemberCachedData existsMemberCache_;
            @CompilerDirectives.CompilationFinal private SLObjectTypeGen.InteropLibraryExports.Cached.ReadMemberReadCachedData readMemberReadCache_;
            @CompilerDirectives.CompilationFinal private SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteExistingPropertyCachedData writeMemberWriteExistingPropertyCache_;
            @CompilerDirectives.CompilationFinal private SLObjectTypeGen.InteropLibraryExports.Cached.WriteMemberWriteNewPropertyCachedData writeMemberWriteNewPropertyCache_;

            /**
             * The remaining messages have no specializations or state bits; they cast through the
             * dispatch library and forward to SLObjectType.
             */
            public boolean isInstantiable(Object receiver) {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.isInstantiable(((DynamicObject) dynamicDispatch.cast(receiver)));
            }

            @Override
            public Object instantiate(Object receiver, Object... arg0) throws UnsupportedTypeException, ArityException, UnsupportedMessageException {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.instantiate(((DynamicObject) dynamicDispatch.cast(receiver)), arg0);
            }

            @Override
            public boolean hasArrayElements(Object receiver) {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.hasArrayElements(((DynamicObject) dynamicDispatch.cast(receiver)));
            }

            @Override
            public void removeMember(Object receiver, String arg0) throws UnsupportedMessageException, UnknownIdentifierException {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                SLObjectType.removeMember(((DynamicObject) dynamicDispatch.cast(receiver)), arg0);
            }

            @Override
            public Object readArrayElement(Object receiver, long arg0) throws UnsupportedMessageException, InvalidArrayIndexException {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.readArrayElement(((DynamicObject) dynamicDispatch.cast(receiver)), arg0);
            }

            public boolean isArrayElementReadable(Object receiver, long arg0) {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.isArrayElementReadable(((DynamicObject) dynamicDispatch.cast(receiver)), arg0);
            }

            @Override
            public long getArraySize(Object receiver) throws UnsupportedMessageException {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                return SLObjectType.getArraySize(((DynamicObject) dynamicDispatch.cast(receiver)));
            }

            public boolean isMemberInsertable(Object receiver, String arg0) {
                assert assertAdopted();
                assert accepts(receiver) : "Invalid library usage. Library does not accept given receiver.";
                DynamicObject receiver_ = (DynamicObject) dynamicDispatch.cast(receiver);
                // Passes this cached library on to SLObjectType.isMemberInsertable, just as the
                // uncached variant passes itself.
                return SLObjectType.isMemberInsertable(receiver_, arg0, this);
            }
        }
    }
}
