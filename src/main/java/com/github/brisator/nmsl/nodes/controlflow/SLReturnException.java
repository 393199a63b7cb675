/*
 * Carries a return value as a control-flow exception from a return statement up to the function
 * body node, which catches it.
 */
package com.github.brisator.nmsl.nodes.controlflow;

import com.oracle.truffle.api.nodes.ControlFlowException;

public final class SLReturnException extends ControlFlowException {

    private static final long serialVersionUID = 4073191346281369231L;

    private final Object result;

    public SLReturnException(Object result) {
        this.result = result;
    }

    public Object getResult() {
        return result;
    }
}
