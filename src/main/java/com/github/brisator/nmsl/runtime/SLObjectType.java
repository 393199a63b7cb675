/*
 * Exports the interop messages for every language object, a DynamicObject whose type dispatches to
 * this class. Its members are the properties of its shape, and reads and writes cache up to three
 * shape and name pairs at each call site. An object whose shape has become invalid is moved to a
 * current shape with updateShape before the generic path runs. The array messages report no
 * elements, or throw, and instantiate returns a shallow copy with the same shape. Cached reads and
 * writes go through Location objects taken from a shape, and each stays in use only while that
 * shape's valid assumption holds.
 */
package com.github.brisator.nmsl.runtime;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.library.ExportLibrary;
import com.oracle.truffle.api.library.ExportMessage;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.FinalLocationException;
import com.oracle.truffle.api.object.IncompatibleLocationException;
import com.oracle.truffle.api.object.Location;
import com.oracle.truffle.api.object.ObjectType;
import com.oracle.truffle.api.object.Property;
import com.oracle.truffle.api.object.Shape;

import java.util.LinkedList;

/**
 * The type of every object of the language: a DynamicObject whose members are its properties. An
 * object is not an array, and instantiating it gives a shallow copy.
 */
@ExportLibrary(value = InteropLibrary.class, receiverType = DynamicObject.class)
public final class SLObjectType extends ObjectType {

    /**
     * The only instance, since the constructor is private; it is the ObjectType whose objects use
     * the exports below.
     */
    public static final ObjectType SINGLETON = new SLObjectType();

    private SLObjectType() {
    }

    @Override
    public Class<?> dispatch() {
        // Sends the library messages of any DynamicObject of this type to the exports of this
        // class.
        return SLObjectType.class;
    }

    /**
     * Guard for cached writes: a null shape fails instead of throwing; otherwise it checks that
     * the receiver still has that shape.
     */
    static boolean shapeCheck(Shape shape, DynamicObject receiver) {
        return shape != null && shape.check(receiver);
    }

    @ExportMessage
    static boolean hasMembers(DynamicObject receiver) {
        return true;
    }

    @ExportMessage
    static boolean isInstantiable(DynamicObject receiver) {
        return true;
    }

    @ExportMessage
    @TruffleBoundary
    static Object instantiate(DynamicObject receiver, Object... args) {
        // A copy with the receiver's own shape, so it has the same members and values; the
        // arguments are not read.
        return receiver.copy(receiver.getShape());
    }

    @ExportMessage
    static boolean hasArrayElements(DynamicObject receiver) {
        return false;
    }

    @ExportMessage
    static Object readArrayElement(DynamicObject receiver, long index) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    @ExportMessage
    static boolean isArrayElementReadable(DynamicObject receiver, long index) {
        return false;
    }

    @ExportMessage
    static long getArraySize(DynamicObject receiver) throws UnsupportedMessageException {
        throw UnsupportedMessageException.create();
    }

    @ExportMessage
    @TruffleBoundary
    static void removeMember(DynamicObject receiver, String member) throws UnknownIdentifierException {
        // delete returns false when no property of that name exists, and that becomes the interop
        // error.
        if (!receiver.delete(member)) {
            throw UnknownIdentifierException.create(member);
        }
    }

    @ExportMessage
    static boolean isMemberInsertable(DynamicObject receiver, String member,
                    @CachedLibrary("receiver") InteropLibrary receivers) {
        // A name may be inserted only where it is not a member yet; an existing member is
        // modifiable instead.
        return !receivers.isMemberExisting(receiver, member);
    }

    @ExportMessage
    static final class GetMembers {

        /**
         * Caches the key list per shape, up to three shapes at one site, and doGeneric replaces
         * this once a fourth appears; includeInternal is not read.
         */
        @Specialization(guards = "receiver.getShape() == cachedShape", limit = "3")
        static LinkedList<?> doCached(DynamicObject receiver, boolean includeInternal,
                        @Cached("receiver.getShape()") Shape cachedShape,
                        @Cached("doGeneric(receiver, includeInternal)") LinkedList<?> cachedKeys) {
            // A copy, since a program may change the list it is given.
            return new SLList(cachedKeys);
        }

        @Specialization(replaces = "doCached")
        @TruffleBoundary
        static LinkedList<?> doGeneric(DynamicObject receiver, boolean includeInternal) {
            // Builds a new list from the current shape's key list on every call.
            return new SLList(receiver.getShape().getKeyList());
        }
    }

    @ExportMessage(name = "isMemberReadable")
    @ExportMessage(name = "isMemberModifiable")
    @ExportMessage(name = "isMemberRemovable")
    static final class ExistsMember {

        /**
         * A shape always has the same properties, so the answer for a cached name stays right
         * while the receiver keeps that shape.
         */
        @Specialization(guards = {"receiver.getShape() == cachedShape", "cachedName.equals(name)"}, limit = "3")
        static boolean doCached(DynamicObject receiver, String name,
                        @Cached("receiver.getShape()") Shape cachedShape,
                        @Cached("name") String cachedName,
                        @Cached("doGeneric(receiver, name)") boolean cachedResult) {
            return cachedResult;
        }

        @Specialization(replaces = "doCached")
        @TruffleBoundary
        static boolean doGeneric(DynamicObject receiver, String name) {
            // Readable, modifiable and removable all mean the same here: the shape has a property
            // of that name.
            return receiver.getShape().getProperty(name) != null;
        }
    }

    @ExportMessage
    static class ReadMember {

        /**
         * A null location is cached too, so an unknown name keeps throwing without a new lookup;
         * the valid assumption drops this case once the shape is invalidated.
         */
        @Specialization(guards = {"receiver.getShape() == cachedShape", "cachedName.equals(name)"},
                        assumptions = "cachedShape.getValidAssumption()", limit = "3")
        static Object readCached(DynamicObject receiver, String name,
                        @Cached("name") String cachedName,
                        @Cached("receiver.getShape()") Shape cachedShape,
                        @Cached("lookupLocation(cachedShape, name)") Location location) throws UnknownIdentifierException {
            // The cached miss: the shape has no property of this name.
            if (location == null) {
                throw UnknownIdentifierException.create(name);
            }
            // Passes the shape the guard already checked, together with the location found in it.
            return location.get(receiver, cachedShape);
        }

        /**
         * Generic path once more than three pairs are seen; the location comes from the receiver's
         * current shape, so that shape must be valid.
         */
        @Specialization(guards = "receiver.getShape().isValid()", replaces = "readCached")
        @TruffleBoundary
        static Object readUncached(DynamicObject receiver, String name) throws UnknownIdentifierException {
            Location location = lookupLocation(receiver.getShape(), name);
            if (location == null) {
                throw UnknownIdentifierException.create(name);
            }
            return location.get(receiver);
        }

        @Specialization(guards = "!receiver.getShape().isValid()")
        static Object updateShape(DynamicObject receiver, String name) throws UnknownIdentifierException {
            // Moves the receiver off its obsolete shape so the generic read looks in a valid one.
            receiver.updateShape();
            return readUncached(receiver, name);
        }

        /**
         * Null for a name the shape lacks, which both read paths turn into
         * UnknownIdentifierException.
         */
        static Location lookupLocation(Shape shape, String name) {
            Property property = shape.getProperty(name);
            return property == null ? null : property.getLocation();
        }
    }

    @ExportMessage
    static class WriteMember {

        /**
         * Overwrites a property the cached shape already has, when its location can take the
         * value; if set still fails, define takes over and may change the shape.
         */
        @Specialization(guards = {"cachedName.equals(name)", "shapeCheck(shape, receiver)", "location != null", "canSet(location, value)"},
                        assumptions = "shape.getValidAssumption()", limit = "3")
        static void writeExistingPropertyCached(DynamicObject receiver, String name, Object value,
                        @Cached("name") String cachedName,
                        @Cached("receiver.getShape()") Shape shape,
                        @Cached("lookupLocation(shape, name, value)") Location location) {
            try {
                location.set(receiver, value, shape);
            } catch (IncompatibleLocationException | FinalLocationException ex) {
                writeUncached(receiver, name, value);
            }
        }

        /**
         * Adds a new name: the old shape lacks it, so the shape after the definition is cached and
         * set moves the receiver from oldShape to newShape in one step. Writing a to an empty
         * object caches the empty shape and the shape with a.
         */
        @Specialization(guards = {"cachedName.equals(name)", "receiver.getShape() == oldShape", "oldLocation == null", "canStore(newLocation, value)"},
                        assumptions = {"oldShape.getValidAssumption()", "newShape.getValidAssumption()"}, limit = "3")
        static void writeNewPropertyCached(DynamicObject receiver, String name, Object value,
                        @Cached("name") Object cachedName,
                        @Cached("receiver.getShape()") Shape oldShape,
                        @Cached("lookupLocation(oldShape, name, value)") Location oldLocation,
                        @Cached("defineProperty(oldShape, name, value)") Shape newShape,
                        @Cached("lookupLocation(newShape, name)") Location newLocation) {
            try {
                // Replaces the receiver's shape with newShape as it stores the value.
                newLocation.set(receiver, value, oldShape, newShape);
            } catch (IncompatibleLocationException ex) {
                writeUncached(receiver, name, value);
            }
        }

        /**
         * define adds the property or overwrites it and changes the shape where needed; it
         * replaces both cached forms once their limit of three is passed.
         */
        @Specialization(guards = "receiver.getShape().isValid()", replaces = {"writeExistingPropertyCached", "writeNewPropertyCached"})
        @TruffleBoundary
        static void writeUncached(DynamicObject receiver, String name, Object value) {
            receiver.define(name, value);
        }

        @Specialization(guards = "!receiver.getShape().isValid()")
        static void updateShape(DynamicObject receiver, String name, Object value) {
            // Moves the receiver to a valid shape before defining, the same as on the read side.
            receiver.updateShape();
            writeUncached(receiver, name, value);
        }

        /**
         * Used only on newShape, where defineProperty has just added the name, so the property is
         * present.
         */
        static Location lookupLocation(Shape shape, String name) {
            return shape.getProperty(name).getLocation();
        }

        /**
         * Unlike the two-argument form, this returns null for a missing name, which is how the
         * guards tell an existing property from a new one; value is not read.
         */
        static Location lookupLocation(Shape shape, String name, Object value) {
            Property property = shape.getProperty(name);
            return property == null ? null : property.getLocation();
        }

        static Shape defineProperty(Shape oldShape, String name, Object value) {
            // Gives the shape the receiver will have after the write, without touching the
            // receiver.
            return oldShape.defineProperty(name, value, 0);
        }

        /**
         * Whether the existing location can take this value without a change of shape.
         */
        static boolean canSet(Location location, Object value) {
            return location.canSet(value);
        }

        /**
         * Whether the new location can hold the value; if it can't, the generic write is used.
         */
        static boolean canStore(Location location, Object value) {
            return location.canStore(value);
        }
    }
}
