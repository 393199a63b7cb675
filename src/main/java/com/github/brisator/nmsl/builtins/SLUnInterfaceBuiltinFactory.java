/*
 * Builds and runs a node that evaluates one child expression and returns the result of passing its
 * value to unlink. There is no caching or specialization state, so the node has a single fixed
 * path.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.Node.Child;
import com.oracle.truffle.api.nodes.NodeCost;

import java.util.Arrays;
import java.util.List;

@GeneratedBy(SLUnInterfaceBuiltin.class)
public final class SLUnInterfaceBuiltinFactory implements NodeFactory<SLUnInterfaceBuiltin> {

    private SLUnInterfaceBuiltinFactory() {
    }

    public Class<SLUnInterfaceBuiltin> getNodeClass() {
        return SLUnInterfaceBuiltin.class;
    }

    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class);
    }

    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    public SLUnInterfaceBuiltin createNode(Object... arguments) {
        // Only a single argument is accepted, and it must be null or an array of expression nodes.
        // Anything else throws IllegalArgumentException.
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        }
        throw new IllegalArgumentException("Invalid create signature.");
    }

    public static NodeFactory<SLUnInterfaceBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLUnInterfaceBuiltinFactory();
        }
        return instance;
    }

    public static SLUnInterfaceBuiltin create(SLExpressionNode[] arguments) {
        return new SLUnInterfaceBuiltinNodeGen(arguments);
    }

    private static SLUnInterfaceBuiltinFactory instance;

    @GeneratedBy(SLUnInterfaceBuiltin.class)
    public static final class SLUnInterfaceBuiltinNodeGen extends SLUnInterfaceBuiltin {

        @Child private SLExpressionNode valueNode_;

        private SLUnInterfaceBuiltinNodeGen(SLExpressionNode[] arguments) {
            // Only the first array element is used; a null or empty array leaves the child null.
            this.valueNode_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        @Override
        protected Object execute(VirtualFrame frameValue) {
            Object value = this.valueNode_.executeGeneric(frameValue);
            // The value is passed straight through without any type checks or state changes.
            return unlink(value);
        }

        public NodeCost getCost() {
            // With one fixed path and no state to inspect, the cost is constant.
            return NodeCost.MONOMORPHIC;
        }
    }
}
