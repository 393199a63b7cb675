package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLException;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * A new list of the member names of an object, in the order they were added.
 */
@NodeInfo(shortName = "members")
public abstract class SLMembersBuiltin extends SLBuiltinNode {

    @Specialization(limit = "3")
    public Object members(Object obj, @CachedLibrary("obj") InteropLibrary values) {
        try {
            return values.getMembers(obj);
        } catch (UnsupportedMessageException e) {
            throw SLException.typeError(this, obj);
        }
    }
}
