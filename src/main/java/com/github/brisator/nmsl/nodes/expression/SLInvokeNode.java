/*
 * Evaluates a callee and its arguments, then chooses a path by the callee's kind. An interface
 * Class yields a proxy built from the first argument. Any other Class yields an SLReflection built
 * from the arguments. An SLReflectionMethod is invoked directly. Any other value is called through
 * InteropLibrary.execute, after each argument is converted by SLLanguage.toLanguageObject.
 * Reflection and interop failures become SLUndefinedNameException, except an
 * InvocationTargetException from a method call, which is rethrown wrapped in a RuntimeException.
 */
package com.github.brisator.nmsl.nodes.expression;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLProxy;
import com.github.brisator.nmsl.runtime.SLReflection;
import com.github.brisator.nmsl.runtime.SLUndefinedNameException;
import com.oracle.truffle.api.CompilerAsserts;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.instrumentation.StandardTags;
import com.oracle.truffle.api.instrumentation.Tag;
import com.oracle.truffle.api.interop.ArityException;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.interop.UnsupportedMessageException;
import com.oracle.truffle.api.interop.UnsupportedTypeException;
import com.oracle.truffle.api.nodes.ExplodeLoop;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.object.DynamicObject;

import java.lang.reflect.InvocationTargetException;

@NodeInfo(shortName = "invoke")
public final class SLInvokeNode extends SLExpressionNode {

    @Child
    private SLExpressionNode functionNode;
    @Children
    private final SLExpressionNode[] argumentNodes;
    @Child
    private InteropLibrary library;
    @Child
    private IndirectCallNode callNode;

    public SLInvokeNode(SLExpressionNode functionNode,
                        SLExpressionNode[] argumentNodes) {

        this.functionNode = functionNode;
        this.argumentNodes = argumentNodes;
        // Dispatched library caching up to three callee kinds; it is also handed to the interface
        // proxies created here.
        this.library = InteropLibrary.getFactory().createDispatched(3);
        // Used here only when building interface proxies.
        this.callNode = IndirectCallNode.create();
    }

    @Override
    @ExplodeLoop
    public Object executeGeneric(VirtualFrame frame) {
        final Object function = functionNode.executeGeneric(frame);

        // Asserts the argument count is constant in compiled code, which the ExplodeLoop unrolling
        // of the loop below relies on.
        CompilerAsserts.compilationConstant(argumentNodes.length);
        Object[] argumentValues = new Object[argumentNodes.length];
        for (int i = 0; i < argumentNodes.length; i++) {
            argumentValues[i] = argumentNodes[i].executeGeneric(frame);
        }
        // On the Class and method paths, arguments are passed as evaluated, without the
        // language-object conversion.
        if (function instanceof Class<?>) {
            try {
                if (((Class) function).isInterface()) {
                    // Checked only when assertions are enabled; otherwise an empty argument list
                    // fails on the array read, and a non-DynamicObject first argument fails the
                    // cast.
                    assert argumentValues.length > 0;
                    return SLProxy.getProxy((DynamicObject) argumentValues[0], (Class) function, library, callNode);
                } else {
                    return new SLReflection((Class<?>) function, argumentValues);
                }
            } catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException | InstantiationException e) {
                throw SLUndefinedNameException.undefinedFunction(this, function);
            }
        }else if (function instanceof SLReflection.SLReflectionMethod){
            try {
                return ((SLReflection.SLReflectionMethod) function).invoke(argumentValues);
            } catch (NoSuchMethodException |IllegalAccessException e) {
                throw SLUndefinedNameException.undefinedFunction(this, ((SLReflection.SLReflectionMethod)function).getName());
            } catch (InvocationTargetException e) {
                // Exceptions thrown by the invoked method are not reported as an undefined name
                // but are wrapped as they are.
                throw new RuntimeException(e);
            }
        }
        try {
            /*
             * The number of arguments is constant for one invoke node. During compilation, the
             * loop is unrolled and the execute methods specialized.
             */

            for(int i=0;i<argumentValues.length;i++){
                // Converts in place, overwriting the evaluated values, and passes null as the
                // second argument.
                argumentValues[i] = SLLanguage.toLanguageObject(argumentValues[i],null);
            }
            return library.execute(function,argumentValues);
        } catch (ArityException | UnsupportedTypeException | UnsupportedMessageException e) {
            /*
             * Execute was not successful.
             */
            throw SLUndefinedNameException.undefinedFunction(this, function);
        }
    }

    @Override
    public boolean hasTag(Class<? extends Tag> tag) {
        // The CallTag marks this node as a call for instrumentation; every other tag is decided by
        // the superclass.
        if (tag == StandardTags.CallTag.class) {
            return true;
        }
        return super.hasTag(tag);
    }
}
