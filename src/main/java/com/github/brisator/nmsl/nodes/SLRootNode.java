package com.github.brisator.nmsl.nodes;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.SLLanguage;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.RootNode;

/**
 * The root of a function, a lambda or a builtin. A value no node of the body is defined for is a
 * type error of that node.
 */
public final class SLRootNode extends RootNode {

    @Child
    private SLExpressionNode body;
    private final String name;
    private final int arity;

    /**
     * A negative arity takes any number of arguments.
     */
    public SLRootNode(SLLanguage language, FrameDescriptor frameDescriptor, SLExpressionNode body, String name, int arity) {
        super(language, frameDescriptor);
        this.body = body;
        this.name = name;
        this.arity = arity;
    }

    @Override
    public Object execute(VirtualFrame frame) {
        try {
            return body.executeGeneric(frame);
        } catch (UnsupportedSpecializationException e) {
            throw SLException.typeError(e.getNode(), e.getSuppliedValues());
        }
    }

    @Override
    public String getName() {
        return name;
    }

    public int getArity() {
        return arity;
    }

    @Override
    public String toString() {
        return name;
    }
}
