/*
 * Builds the guest-language errors that carry a node as their source location. It also composes
 * type-error messages from an operation's name and the values it was given, so every builtin
 * reports a failed operation in the same wording.
 */
package com.github.brisator.nmsl;

import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.TruffleException;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.object.DynamicObject;

/**
 * An error of the program, reported to the user with its message.
 */
public class SLException extends RuntimeException implements TruffleException {

    private static final long serialVersionUID = -6799734410727348507L;

    /**
     * May be null, as for the missing-main error raised while parsing; Truffle reads it through
     * getLocation.
     */
    private final Node location;

    @TruffleBoundary
    public SLException(String message, Node location) {
        super(message);
        this.location = location;
    }

    @Override
    public Node getLocation() {
        return location;
    }

    /**
     * The operation of the node, by its short name, is not defined for these values.
     */
    @TruffleBoundary
    public static SLException typeError(Node operation, Object... values) {
        // The operation name is the NodeInfo short name found on the node's class. A null node, or
        // a node with no annotation, is named by its string form, so a null node yields "null".
        NodeInfo info = operation == null ? null : operation.getClass().getAnnotation(NodeInfo.class);
        return typeError(operation, info == null ? String.valueOf(operation) : info.shortName(), values);
    }

    @TruffleBoundary
    public static SLException typeError(Node location, String operation, Object... values) {
        StringBuilder result = new StringBuilder("Type error: operation \"").append(operation).append("\" not defined for");
        String sep = " ";
        for (Object value : values) {
            // The separator is a space before the first value and a comma after it, so values 1
            // and an object give "not defined for 1, an object"; with no values the message ends
            // at "for".
            result.append(sep).append(value instanceof DynamicObject ? "an object" : value);
            sep = ", ";
        }
        return new SLException(result.toString(), location);
    }
}
