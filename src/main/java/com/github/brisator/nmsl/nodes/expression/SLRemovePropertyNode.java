/*
 * Removes an element or a member in place and evaluates to the same receiver: LinkedList elements
 * by int index, interop array elements by long index, and interop object members by converted
 * name. A failure in an interop case is a type error, while a bad list index is an out-of-range
 * error.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.LinkedList;

/**
 * Removes the element of a list at the index, or the member of an object, and evaluates to the
 * list or object.
 */
@NodeChild("receiverNode")
@NodeChild("nameNode")
@NodeInfo(shortName = "remove")
public abstract class SLRemovePropertyNode extends SLExpressionNode {

    @Specialization(limit = "3")
    @TruffleBoundary
    protected Object removeArray(LinkedList<?> receiver, Object name, @CachedLibrary("name") InteropLibrary numbers) {
        try {
            // Only a LinkedList matches this case. remove(int) deletes by position, so index 1 on
            // [a, b, c] leaves [a, c].
            receiver.remove(SLReadPropertyNode.index(this, receiver, name, numbers));
        } catch (IndexOutOfBoundsException e) {
            throw SLReadPropertyNode.outOfRange(this, e);
        }
        return receiver;
    }

    /**
     * Tried before members, so a receiver that has both array elements and members loses an
     * element, not a member.
     */
    @Specialization(guards = "arrays.hasArrayElements(receiver)", limit = "3")
    protected Object removeArray(Object receiver, Object name, @CachedLibrary("receiver") InteropLibrary arrays,
                    @CachedLibrary("name") InteropLibrary numbers) {
        try {
            arrays.removeArrayElement(receiver, numbers.asLong(name));
        } catch (UnsupportedMessageException | InvalidArrayIndexException e) {
            throw SLException.typeError(this, receiver, name);
        }
        return receiver;
    }

    @Specialization(guards = "objects.hasMembers(receiver)", limit = "3")
    protected Object removeMember(Object receiver, Object name, @CachedLibrary("receiver") InteropLibrary objects,
                    @Cached SLToMemberNode asMember) {
        try {
            // The name is first converted to a member key. A missing member, or one the object
            // will not remove, is a type error.
            objects.removeMember(receiver, asMember.execute(name));
        } catch (UnsupportedMessageException | UnknownIdentifierException e) {
            throw SLException.typeError(this, receiver, name);
        }
        return receiver;
    }
}
