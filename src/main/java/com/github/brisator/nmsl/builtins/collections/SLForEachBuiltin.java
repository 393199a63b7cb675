/*
 * Walks a DynamicObject's properties, a List's elements or a Map's entries, calling the lambda
 * once per item for its effects. The lambda's results are discarded, and the builtin evaluates to
 * null when the walk completes.
 */
package com.github.brisator.nmsl.builtins.collections;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.github.brisator.nmsl.runtime.SLNull;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Property;

import java.util.List;
import java.util.Map;

/**
 * Calls the lambda as map does, for each element, and evaluates to null.
 */
@NodeInfo(shortName = "forEach")
public abstract class SLForEachBuiltin extends SLBuiltinNode {

    @Specialization(limit = "3")
    public Object forEach(Object obj, Object lambda, @CachedContext(SLLanguage.class) SLContext context, @CachedLibrary("lambda") InteropLibrary lib) {
        try {
            if (obj instanceof DynamicObject) {
                for (Property property : ((DynamicObject) obj).getShape().getPropertyList()) {
                    // Arguments go key first and value second, in the shape's property-list order.
                    lib.execute(lambda, property.getKey(), property.get((DynamicObject) obj, true));
                }
            } else if (obj instanceof List) {
                for (int i = 0; i < ((List<?>) obj).size(); ++i) {
                    // The element comes first and its int index second; the size is re-read on
                    // each step.
                    lib.execute(lambda, ((List<?>) obj).get(i), i);
                }
            } else if (obj instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                    // Map entries pass the value before the key, matching filter.
                    lib.execute(lambda, entry.getValue(), entry.getKey());
                }
            } else {
                // Thrown inside the try but not caught by it, because SLException is outside the
                // catch list.
                throw new SLException("Not supported type", this);
            }
        } catch (UnsupportedTypeException | ArityException | UnsupportedMessageException e) {
            // A call the lambda rejects, for instance because of its arity, stops the walk at that
            // item with the interop exception's message.
            throw new SLException(e.getMessage(), this);
        }
        return SLNull.SINGLETON;
    }
}
