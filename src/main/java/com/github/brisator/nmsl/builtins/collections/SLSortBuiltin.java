/*
 * Sorts a copy of a list with the lambda as the comparator, so the input list keeps its order. The
 * lambda's Long result is reduced to its sign before List.sort uses it.
 */
package com.github.brisator.nmsl.builtins.collections;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.LinkedList;
import java.util.List;

/**
 * A new list of the elements in order: lambda(a, b) is below zero when a comes before b, and
 * above zero when it comes after.
 */
@NodeInfo(shortName = "sort")
public abstract class SLSortBuiltin extends SLBuiltinNode {

    @Specialization(limit = "3")
    @TruffleBoundary
    public Object sort(Object obj, Object lambda, @CachedLibrary("lambda") InteropLibrary lib) {
        // Only lists are sortable; objects and maps are refused.
        if (!(obj instanceof List)) {
            throw new SLException("Not supported type", this);
        }
        List<Object> result = new LinkedList<>((List<?>) obj);
        result.sort((a, b) -> {
            try {
                Object order = lib.execute(lambda, a, b);
                // A non-Long result, such as a boolean or a decimal, aborts the sort with a type
                // error listing that result.
                if (!(order instanceof Long)) {
                    throw SLException.typeError(this, order);
                }
                // signum turns -42 into -1 and 7 into 1, so a comparison may return any magnitude.
                return Long.signum((Long) order);
            } catch (UnsupportedTypeException | ArityException | UnsupportedMessageException e) {
                throw new SLException(e.getMessage(), this);
            }
        });
        return result;
    }
}
