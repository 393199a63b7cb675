package com.github.brisator.nmsl.nodes.util;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.dsl.TypeSystemReference;
import com.oracle.truffle.api.interop.UnknownIdentifierException;
import com.oracle.truffle.api.nodes.Node;

import com.github.brisator.nmsl.nodes.SLTypes;

/**
 * The member name a key stands for: a string is the name, and an integer names the member of
 * its digits.
 */
@TypeSystemReference(SLTypes.class)
public abstract class SLToMemberNode extends Node {

    public abstract String execute(Object key) throws UnknownIdentifierException;

    @Specialization
    protected static String fromString(String key) {
        return key;
    }

    @Specialization
    @TruffleBoundary
    protected static String fromLong(long key) {
        return String.valueOf(key);
    }

    @Fallback
    @TruffleBoundary
    protected static String fromOther(Object key) throws UnknownIdentifierException {
        throw UnknownIdentifierException.create(String.valueOf(key));
    }
}
