/*
 * Break signal as a Truffle control-flow exception; the private constructor leaves SINGLETON as
 * the one instance to throw.
 */
package com.github.brisator.nmsl.nodes.controlflow;

import com.oracle.truffle.api.nodes.ControlFlowException;

public final class SLBreakException extends ControlFlowException {
    public static final SLBreakException SINGLETON = new SLBreakException();
    private static final long serialVersionUID = -91013036379258890L;

    private SLBreakException() {
    }
}
