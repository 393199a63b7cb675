/*
 * Implements new in three ways, chosen in order. A call whose frame has no arguments makes an
 * empty object, a Java Object[] becomes a LinkedList, and any other non-null interop value is
 * asked to instantiate itself.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.LinkedList;

/**
 * new() makes an empty object, new(x) instantiates x (a copy of an object), and new(array) makes a
 * list of the elements of a Java array.
 */
@NodeInfo(shortName = "new")
public abstract class SLNewObjectBuiltin extends SLBuiltinNode {

    @Override
    public Object executeGeneric(VirtualFrame frame) {
        // Checked before any child runs, because the specializations need an argument; the empty
        // object comes from the context with its allocation reporter.
        if (frame.getArguments().length == 0) {
            SLContext context = lookupContextReference(SLLanguage.class).get();
            return context.createObject(context.getAllocationReporter());
        }
        return super.executeGeneric(frame);
    }

    @Specialization
    @TruffleBoundary
    public Object newObject(Object[] array) {
        LinkedList<Object> list = new LinkedList<>();
        for (Object element : array) {
            // The type passed is non-null, so an Integer 1 becomes 1L, a Character 'a' becomes
            // "a", and other Java objects are wrapped in SLReflection.
            list.add(SLLanguage.toLanguageObject(element, Object.class));
        }
        return list;
    }

    /**
     * The guard excludes values the interop library reports as null; any instantiate failure
     * becomes a type error listing the value.
     */
    @Specialization(guards = "!values.isNull(obj)", limit = "3")
    public Object newObject(Object obj, @CachedLibrary("obj") InteropLibrary values) {
        try {
            return values.instantiate(obj);
        } catch (UnsupportedTypeException | ArityException | UnsupportedMessageException e) {
            throw SLException.typeError(this, obj);
        }
    }
}
