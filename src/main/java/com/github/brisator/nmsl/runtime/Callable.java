/*
 * Single-method contract for invoking something with a receiver and argument array.
 */
package com.github.brisator.nmsl.runtime;

public interface Callable {
    Object execute(Object self, Object[] params);
}
