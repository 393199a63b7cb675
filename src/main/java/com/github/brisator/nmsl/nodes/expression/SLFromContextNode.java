package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;

/**
 * The context for the lambda of the name, written in another lambda: a copy of the enclosing
 * lambda's context, which then gets the enclosing lambda's own variables it reads.
 */
@NodeChild("oldNode")
@NodeChild("funcNode")
public abstract class SLFromContextNode extends SLExpressionNode {

    @Specialization(guards = "!values.isNull(old)", limit = "3")
    protected Object fromContext(Object old, String func, @CachedLibrary("old") InteropLibrary values) {
        try {
            return values.instantiate(old);
        } catch (UnsupportedTypeException | ArityException | UnsupportedMessageException e) {
            throw new SLException("No context for " + func, this);
        }
    }
}
