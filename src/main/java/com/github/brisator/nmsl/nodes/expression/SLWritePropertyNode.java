/*
 * Writes a value under a key into one of four kinds of receiver and returns the receiver. The
 * specializations are tried in declaration order: a reflection wrapper, a Java List, any interop
 * value with array elements, then any interop value by member name. Member keys become names
 * through SLToMemberNode, while lists and arrays take the key as a numeric index. Each failure of
 * the underlying write becomes a type error naming the receiver, the key and the value.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.github.brisator.nmsl.runtime.SLReflection;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.InvalidArrayIndexException;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.List;

/**
 * receiver.name = value and receiver[name] = value, for what SLReadPropertyNode reads. It
 * evaluates to the receiver, so that writes chain: a lambda's context is filled so.
 */
@NodeChild("receiverNode")
@NodeChild("nameNode")
@NodeChild("valueNode")
@NodeInfo(shortName = ".=")
public abstract class SLWritePropertyNode extends SLExpressionNode {

    /**
     * The key is turned into a member name first, so a key that is neither a string nor a long and
     * a failing reflective write end in the same type error.
     */
    @Specialization
    protected Object write(VirtualFrame frame, SLReflection receiver, Object name, Object value, @Cached SLToMemberNode asMember) {
        try {
            receiver.write(asMember.execute(name), value);
        } catch (UnknownIdentifierException | ReflectiveOperationException | IllegalArgumentException e) {
            throw SLException.typeError(this, receiver, name, value);
        }
        return receiver;
    }

    /**
     * The index comes from SLReadPropertyNode's helper, and List.set never grows the list, so an
     * index past the end becomes an out-of-range error.
     */
    @SuppressWarnings("unchecked")
    @Specialization(limit = "3")
    @TruffleBoundary
    protected Object write(List receiver, Object name, Object value, @CachedLibrary("name") InteropLibrary numbers) {
        try {
            receiver.set(SLReadPropertyNode.index(this, receiver, name, numbers), value);
        } catch (IndexOutOfBoundsException e) {
            throw SLReadPropertyNode.outOfRange(this, e);
        }
        return receiver;
    }

    /**
     * The guard admits only interop arrays; asLong throws for a key that is not a number fitting a
     * long, e.g. a string key, and that becomes a type error too.
     */
    @Specialization(guards = "arrays.hasArrayElements(receiver)", limit = "3")
    protected Object write(Object receiver, Object name, Object value, @CachedLibrary("receiver") InteropLibrary arrays,
                    @CachedLibrary("name") InteropLibrary numbers) {
        try {
            arrays.writeArrayElement(receiver, numbers.asLong(name), value);
        } catch (UnsupportedMessageException | UnsupportedTypeException | InvalidArrayIndexException e) {
            throw SLException.typeError(this, receiver, name, value);
        }
        return receiver;
    }

    /**
     * Last resort: a receiver without writable members, or a key other than a string or long,
     * makes the write throw.
     */
    @Specialization(limit = "3")
    protected Object write(Object receiver, Object name, Object value, @CachedLibrary("receiver") InteropLibrary objectLibrary,
                    @Cached SLToMemberNode asMember) {
        try {
            objectLibrary.writeMember(receiver, asMember.execute(name), value);
        } catch (UnsupportedMessageException | UnknownIdentifierException | UnsupportedTypeException e) {
            throw SLException.typeError(this, receiver, name, value);
        }
        return receiver;
    }
}
