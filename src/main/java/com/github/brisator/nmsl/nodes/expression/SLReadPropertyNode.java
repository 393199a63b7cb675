/*
 * Resolves receiver.name and receiver[name] through specializations tried in order: Java lists and
 * strings by index, wrapped Java objects and classes by reflection, and interop arrays and objects
 * through the interop library. A bad index is an error, while a missing interop member reads as
 * null.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.github.brisator.nmsl.runtime.SLNull;
import com.github.brisator.nmsl.runtime.SLReflection;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.List;

/**
 * receiver.name and receiver[name]: an element of a list or array, a character of a string, a
 * member of an object (null when it has none), a field or method of a Java object or class.
 */
@NodeChild("receiverNode")
@NodeChild("nameNode")
@NodeInfo(shortName = ".")
public abstract class SLReadPropertyNode extends SLExpressionNode {

    /**
     * The list is read at the position converted by index; a negative or too large index throws
     * IndexOutOfBoundsException, which becomes an out-of-range error.
     */
    @Specialization(limit = "3")
    @TruffleBoundary
    protected Object readArray(List<?> receiver, Object name, @CachedLibrary("name") InteropLibrary numbers) {
        try {
            return receiver.get(index(this, receiver, name, numbers));
        } catch (IndexOutOfBoundsException e) {
            throw outOfRange(this, e);
        }
    }

    @Specialization(limit = "3")
    @TruffleBoundary
    protected Object readString(String receiver, Object name, @CachedLibrary("name") InteropLibrary numbers) {
        try {
            // A character comes back as a one-character string, so "abc"[1] gives "b".
            return String.valueOf(receiver.charAt(index(this, receiver, name, numbers)));
        } catch (IndexOutOfBoundsException e) {
            throw outOfRange(this, e);
        }
    }

    @Specialization
    protected Object readObject(VirtualFrame frame, SLReflection receiver, Object name, @Cached SLToMemberNode asMember) {
        try {
            // A member that reflection cannot find or access turns into a type error naming the
            // receiver and the name.
            return receiver.read(asMember.execute(name));
        } catch (UnknownIdentifierException | IllegalAccessException e) {
            throw SLException.typeError(this, receiver, name);
        }
    }

    @Specialization
    protected Object readStatic(Class<?> receiver, Object name, @Cached SLToMemberNode asMember) {
        try {
            // The class is passed with no instance, for its static members.
            return SLReflection.read(receiver, null, asMember.execute(name));
        } catch (UnknownIdentifierException | IllegalAccessException e) {
            throw SLException.typeError(this, receiver, name);
        }
    }

    /**
     * Only interop values with array elements reach this case. A non-number or invalid index here
     * is a type error, unlike a list, which gives an out-of-range error.
     */
    @Specialization(guards = "arrays.hasArrayElements(receiver)", limit = "3")
    protected Object readArray(TruffleObject receiver, Object name, @CachedLibrary("receiver") InteropLibrary arrays,
                    @CachedLibrary("name") InteropLibrary numbers) {
        try {
            return arrays.readArrayElement(receiver, numbers.asLong(name));
        } catch (UnsupportedMessageException | InvalidArrayIndexException e) {
            throw SLException.typeError(this, receiver, name);
        }
    }

    /**
     * Checked after arrays, so a value with both elements and members is read as an array.
     */
    @Specialization(guards = "objects.hasMembers(receiver)", limit = "3")
    protected Object readObject(TruffleObject receiver, Object name, @CachedLibrary("receiver") InteropLibrary objects,
                    @Cached SLToMemberNode asMember) {
        try {
            return objects.readMember(receiver, asMember.execute(name));
        } catch (UnknownIdentifierException | UnsupportedMessageException e) {
            // An absent or unreadable member yields the language null rather than an error.
            return SLNull.SINGLETON;
        }
    }

    /**
     * Receivers that match no case, such as a number or a boolean, are a type error.
     */
    @Fallback
    protected Object typeError(Object receiver, Object name) {
        throw SLException.typeError(this, receiver, name);
    }

    /**
     * The number that indexes a list or string.
     */
    static int index(Node node, Object receiver, Object index, InteropLibrary numbers) {
        try {
            // Any value interop can read as a long is accepted and narrowed to int for List and
            // String indexing; a non-number throws UnsupportedMessageException, which is reported
            // as a type error.
            return (int) numbers.asLong(index);
        } catch (UnsupportedMessageException e) {
            throw SLException.typeError(node, receiver, index);
        }
    }

    static SLException outOfRange(Node node, RuntimeException e) {
        // The Java exception's message follows the prefix, so its description of the bad index is
        // shown.
        return new SLException("Index out of range: " + e.getMessage(), node);
    }
}
