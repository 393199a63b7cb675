/*
 * Negates a boolean operand; a value of any other type, such as a long, goes to the fallback and
 * is reported as a type error of this node.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.dsl.Fallback;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

@NodeChild("valueNode")
@NodeInfo(shortName = "!")
public abstract class SLLogicalNotNode extends SLExpressionNode {

    @Specialization
    protected boolean not(boolean value) {
        return !value;
    }

    @Fallback
    protected Object typeError(Object value) {
        throw SLException.typeError(this, value);
    }
}
