/*
 * Expression node with two children whose single specialization adds the value operand to a List
 * receiver and yields 0L.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.NodeChildren;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

import java.util.List;

/**
 * Appends a value to a list receiver and evaluates to 0.
 */
@NodeInfo(shortName = "append")
@NodeChildren({@NodeChild("receiverNode"), @NodeChild("valueNode")})
public abstract class SLAppendNode extends SLExpressionNode {

    // The receiver is a raw List, so adding an Object needs the unchecked suppression.
    @SuppressWarnings("unchecked")
    @Specialization
    public long append(List receiver, Object value) {
        receiver.add(value);
        // The result is always 0, whatever the list holds.
        return 0L;
    }
}
