/*
 * Filters one of three container kinds into a new container of the same kind. A DynamicObject's
 * properties, a List's elements or a Map's entries are each passed to the lambda. Only items whose
 * call result is Boolean.TRUE are copied; false, null or any non-boolean result drops them.
 * Interop failures of the call become language errors carrying the exception's message.
 */
package com.github.brisator.nmsl.builtins.collections;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.dsl.Cached;
import com.oracle.truffle.api.dsl.CachedContext;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Property;

import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A new list, object or map of what the lambda accepts, called as map calls it.
 */
@NodeInfo(shortName = "filter")
public abstract class SLFilterBuiltin extends SLBuiltinNode {

    @Specialization(limit = "3")
    public Object filter(Object obj, Object lambda, @CachedContext(SLLanguage.class) SLContext context,
                    @Cached("context.getAllocationReporter()") AllocationReporter reporter, @CachedLibrary("lambda") InteropLibrary lib) {
        try {
            if (obj instanceof DynamicObject) {
                DynamicObject result = context.createObject(reporter);
                // Properties are visited in the shape's property-list order, and the lambda gets
                // the key first, then the value; the kept ones are defined on the fresh object
                // under the same key.
                for (Property property : ((DynamicObject) obj).getShape().getPropertyList()) {
                    Object value = property.get((DynamicObject) obj, true);
                    if (lib.execute(lambda, property.getKey(), value) == Boolean.TRUE) {
                        result.define(property.getKey(), value);
                    }
                }
                return result;
            } else if (obj instanceof List) {
                List<Object> result = new LinkedList<>();
                for (int i = 0; i < ((List<?>) obj).size(); ++i) {
                    Object element = ((List<?>) obj).get(i);
                    // The lambda gets the element first, then its int index; an empty list gives
                    // an empty list without any call.
                    if (lib.execute(lambda, element, i) == Boolean.TRUE) {
                        result.add(element);
                    }
                }
                return result;
            } else if (obj instanceof Map) {
                // A LinkedHashMap keeps the kept entries in the source map's iteration order; the
                // lambda receives the value before the key.
                Map<Object, Object> result = new LinkedHashMap<>();
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
                    if (lib.execute(lambda, entry.getValue(), entry.getKey()) == Boolean.TRUE) {
                        result.put(entry.getKey(), entry.getValue());
                    }
                }
                return result;
            }
        } catch (UnsupportedTypeException | ArityException | UnsupportedMessageException e) {
            throw new SLException(e.getMessage(), this);
        }
        // Reached only when obj is none of the three kinds, since each branch returns.
        throw new SLException("Not supported type", this);
    }
}
