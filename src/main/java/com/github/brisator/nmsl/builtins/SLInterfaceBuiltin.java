/*
 * Turns a language object into a Java proxy for a named interface. The class is loaded by its
 * fully qualified name through Class.forName and handed to SLProxy together with the interop
 * library and an indirect call node.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.runtime.SLProxy;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.object.DynamicObject;

/**
 * An object as an implementation of the Java interface of the given name: each method call runs
 * the object's function of the method's name.
 */
@NodeInfo(shortName = "interface")
public abstract class SLInterfaceBuiltin extends SLBuiltinNode {

    @Specialization(limit = "3")
    @TruffleBoundary
    public Object link(Object obj, String name, @CachedLibrary("obj") InteropLibrary values, @Cached IndirectCallNode callNode) {
        // Only DynamicObject values can back a proxy; anything else fails as a type error listing
        // the value and the name.
        if (!(obj instanceof DynamicObject)) {
            throw SLException.typeError(this, obj, name);
        }
        try {
            return SLProxy.getProxy((DynamicObject) obj, Class.forName(name), values, callNode);
        } catch (ClassNotFoundException e) {
            // A name that cannot be loaded, such as one with a misspelt package, becomes a
            // language error naming the class.
            throw new SLException("Class not found: " + name, this);
        }
    }
}
