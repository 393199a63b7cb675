/*
 * Reads a variable by name from a lambda's context object through interop readMember, after
 * converting the name to a member key. A missing or unreadable member is an undefined-variable
 * error.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.util.SLToMemberNode;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;

/**
 * A variable of an enclosing function that a lambda reads from its context.
 */
@NodeChild("context")
@NodeChild("name")
public abstract class SLReadContextPropertyNode extends SLExpressionNode {

    /**
     * The interop library is cached at this node for up to three kinds of context object.
     */
    @Specialization(limit = "3")
    protected Object readContext(TruffleObject context, Object name, @CachedLibrary("context") InteropLibrary objects,
                    @Cached SLToMemberNode asMember) {
        try {
            return objects.readMember(context, asMember.execute(name));
        } catch (UnknownIdentifierException | UnsupportedMessageException e) {
            // The message shows the name as it was given, before its conversion to a member key.
            throw new SLException("Undefined variable: " + name, this);
        }
    }
}
