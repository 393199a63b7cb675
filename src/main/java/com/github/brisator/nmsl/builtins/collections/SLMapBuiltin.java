/*
 * Runs a callable over the entries of a collection and gathers each return value, in order, into a
 * new LinkedList. Objects, lists and maps each call the lambda with a different argument order,
 * and any interop failure is rethrown as an SLException tied to this node.
 */
package com.github.brisator.nmsl.builtins.collections;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.library.CachedLibrary;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Property;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

@NodeInfo(shortName = "map")
public abstract class SLMapBuiltin extends SLBuiltinNode {
    /**
     * With a limit of 3, up to three libraries specialized on the lambda are cached before the
     * node falls back to an uncached one.
     */
    @Specialization(limit = "3")
    public Object map(Object obj, Object lambda, @CachedLibrary("lambda") InteropLibrary lib){
        if (obj instanceof DynamicObject) {
            // Results follow the shape's property order, and the lambda receives the key first,
            // then the value.
            Object[] results = new Object[((DynamicObject) obj).size()];
            List<Property> properties=((DynamicObject) obj).getShape().getPropertyList();
            for(int i=0;i<properties.size();++i){
                try {
                    // The boolean argument to get is passed as true.
                    results[i] = lib.execute(lambda, properties.get(i).getKey(),properties.get(i).get((DynamicObject) obj,true));
                } catch (UnsupportedTypeException|ArityException | UnsupportedMessageException e) {
                    throw new SLException(e.getMessage(),this);
                }
            }
            return new LinkedList<>(Arrays.asList(results));
        }else if(obj instanceof List){
            // The lambda receives the element first, then its index; for a two-element list the
            // calls are (list[0], 0) and (list[1], 1).
            Object[] results = new Object[((List) obj).size()];
            for(int i=0;i<((List) obj).size();++i){
                try {
                    results[i] = lib.execute(lambda, ((List) obj).get(i),i);
                } catch (UnsupportedTypeException|ArityException | UnsupportedMessageException e) {
                    throw new SLException(e.getMessage(),this);
                }
            }
            return new LinkedList<>(Arrays.asList(results));
        }else if(obj instanceof Map){
            Object[] results = new Object[((Map) obj).size()];
            // Entries are copied to an array in the map's own iteration order, and the lambda
            // receives the value first, then the key.
            Object[] entry=((Map) obj).entrySet().toArray();
            for(int i=0;i<entry.length;++i){
                try {
                    results[i] = lib.execute(lambda, ((Map.Entry)entry[i]).getValue(),((Map.Entry)entry[i]).getKey());
                } catch (UnsupportedTypeException|ArityException | UnsupportedMessageException e) {
                    throw new SLException(e.getMessage(),this);
                }
            }
            return new LinkedList<>(Arrays.asList(results));
        }
        // Any other first argument, such as a number or a string, ends here.
        throw new SLException("Not supported type",this);
    }
}
