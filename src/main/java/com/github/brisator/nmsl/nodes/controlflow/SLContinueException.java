/*
 * Continue signal as a Truffle control-flow exception; the private constructor leaves SINGLETON as
 * the one instance to throw.
 */
package com.github.brisator.nmsl.nodes.controlflow;

import com.oracle.truffle.api.nodes.ControlFlowException;

public final class SLContinueException extends ControlFlowException {
    public static final SLContinueException SINGLETON = new SLContinueException();
    private static final long serialVersionUID = 5329687983726237188L;

    private SLContinueException() {
    }
}
