package com.github.brisator.nmsl.nodes;

import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.NodeChildren;

/**
 * The root of all binary operations. In comparison to a normal {@linkplain SLExpressionNode
 * expression}, it has two child nodes.
 */
@NodeChildren({@NodeChild("leftNode"), @NodeChild("rightNode")})
public abstract class SLBinaryNode extends SLExpressionNode {
}
