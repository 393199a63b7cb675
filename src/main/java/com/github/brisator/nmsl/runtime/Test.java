/*
 * Implements Callable by returning the message of the Throwable passed as obj.
 */
package com.github.brisator.nmsl.runtime;

public class Test implements Callable {
    @Override
    public Object execute(Object obj,Object[] p) {
        // The arguments in p are ignored, and a non-Throwable obj throws ClassCastException.
        return ((Throwable)obj).getMessage();
    }
}
