/*
 * Calls doImport with the name operand, which must be a String. The first String sets state bit
 * 0b1, and later calls with a String go straight to doImport. A non-String name leaves compiled
 * code and throws UnsupportedSpecializationException carrying the operand.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.UnsupportedSpecializationException;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;

@GeneratedBy(SLImportNode.class)
public final class SLImportNodeGen extends SLImportNode {

    @Child private SLExpressionNode nameNode_;

    /**
     * Compilation-final, so writes to it are preceded by invalidation of compiled code.
     */
    @CompilerDirectives.CompilationFinal private int state_0_;

    private SLImportNodeGen(SLExpressionNode nameNode) {
        this.nameNode_ = nameNode;
    }

    @Override
    public Object executeGeneric(VirtualFrame frameValue) {
        int state_0 = state_0_;
        // Evaluated before the state check, so the child runs exactly once per call on either
        // path.
        Object nameNodeValue_ = this.nameNode_.executeGeneric(frameValue);
        if (state_0 != 0 /* is-active */ && nameNodeValue_ instanceof String) {
            String nameValue_ = (String) nameNodeValue_;
            return doImport(nameValue_);
        }
        CompilerDirectives.transferToInterpreterAndInvalidate();
        return executeAndSpecialize(nameNodeValue_);
    }

    @Override
    public void executeVoid(VirtualFrame frameValue) {
        executeGeneric(frameValue);
    }

    private Object executeAndSpecialize(Object nameNodeValue) {
        int state_0 = state_0_;
        if (nameNodeValue instanceof String) {
            String nameValue_ = (String) nameNodeValue;
            // The bit is set before doImport runs, so a throwing doImport still leaves the node
            // specialized.
            state_0 = state_0_ = state_0 | 0b1 /* add-active */;
            return doImport(nameValue_);
        }
        throw new UnsupportedSpecializationException(this, new Node[] {this.nameNode_}, new Object[] {nameNodeValue});
    }

    @Override
    public NodeCost getCost() {
        // Stays 0 until the first String name arrives.
        int state_0 = state_0_;
        if (state_0 == 0) {
            return NodeCost.UNINITIALIZED;
        }
        return NodeCost.MONOMORPHIC;
    }

    public static SLImportNode create(SLExpressionNode nameNode) {
        return new SLImportNodeGen(nameNode);
    }

}
