package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLException;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.dsl.NodeChild;
import com.oracle.truffle.api.dsl.Specialization;
import com.oracle.truffle.api.nodes.NodeInfo;

/**
 * The Java class of the name: calling it constructs an instance (an interface implements it with
 * an object), and its static fields and methods are its members.
 */
@NodeChild("nameNode")
@NodeInfo(shortName = "import")
public abstract class SLImportNode extends SLExpressionNode {

    @Specialization
    @TruffleBoundary
    protected Object doImport(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            throw new SLException("Class not found: " + name, this);
        }
    }
}
