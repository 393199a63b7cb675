/*
 * Builds the runtime state of a program from the language environment: it wraps the environment's
 * input and output streams, looks up the allocation reporter, and registers one call target per
 * builtin node factory in a new function registry. createObject makes empty objects from one
 * shared shape and reports each allocation around its creation.
 */
package com.github.brisator.nmsl.runtime;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.builtins.SLBuiltinNode;
import com.github.brisator.nmsl.builtins.SLInterfaceBuiltinFactory;
import com.github.brisator.nmsl.builtins.SLMembersBuiltinFactory;
import com.github.brisator.nmsl.builtins.SLNewObjectBuiltinFactory;
import com.github.brisator.nmsl.builtins.SLPrintBuiltinFactory;
import com.github.brisator.nmsl.builtins.SLSleepBuiltinFactory;
import com.github.brisator.nmsl.builtins.SLToIntNodeFactory;
import com.github.brisator.nmsl.builtins.SLToNodeFactory;
import com.github.brisator.nmsl.builtins.SLUnInterfaceBuiltinFactory;
import com.github.brisator.nmsl.builtins.collections.SLFilterBuiltinFactory;
import com.github.brisator.nmsl.builtins.collections.SLForEachBuiltinFactory;
import com.github.brisator.nmsl.builtins.collections.SLMapBuiltinFactory;
import com.github.brisator.nmsl.builtins.collections.SLSortBuiltinFactory;
import com.github.brisator.nmsl.builtins.io.SLCloseBuiltinFactory;
import com.github.brisator.nmsl.builtins.io.SLOpenBuiltinFactory;
import com.github.brisator.nmsl.builtins.io.SLReadBuiltinFactory;
import com.github.brisator.nmsl.builtins.io.SLReadlnBuiltinFactory;
import com.github.brisator.nmsl.builtins.io.SLWriteBuiltinFactory;
import com.github.brisator.nmsl.builtins.math.SLCosBuiltinFactory;
import com.github.brisator.nmsl.builtins.math.SLSinBuiltinFactory;
import com.github.brisator.nmsl.builtins.math.SLTanBuiltinFactory;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.nodes.SLRootNode;
import com.github.brisator.nmsl.nodes.expression.SLReadArgumentNode;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.TruffleLanguage.Env;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.frame.FrameDescriptor;
import com.oracle.truffle.api.instrumentation.AllocationReporter;
import com.oracle.truffle.api.nodes.NodeInfo;
import com.oracle.truffle.api.object.DynamicObject;
import com.oracle.truffle.api.object.Layout;
import com.oracle.truffle.api.object.Shape;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.List;

/**
 * The state of one running program: its functions, with every builtin installed under its short
 * name, its standard input and output, and the shape its objects start from.
 */
public final class SLContext {

    /**
     * One static shape shared by every context, so all new objects start from the same empty
     * shape.
     */
    private static final Shape EMPTY_SHAPE = Layout.createLayout().createShape(SLObjectType.SINGLETON);

    private final BufferedReader input;
    private final PrintWriter output;
    private final SLFunctionRegistry functionRegistry = new SLFunctionRegistry();
    private final AllocationReporter allocationReporter;

    public SLContext(SLLanguage language, Env env) {
        this.input = new BufferedReader(new InputStreamReader(env.in()));
        // Auto-flush writes out each println, printf and format at once, without an explicit
        // flush.
        this.output = new PrintWriter(env.out(), true);
        // Looked up once per context from the environment.
        this.allocationReporter = env.lookup(AllocationReporter.class);
        List<NodeFactory<? extends SLBuiltinNode>> builtins = Arrays.asList(SLInterfaceBuiltinFactory.getInstance(),
                        SLMembersBuiltinFactory.getInstance(), SLNewObjectBuiltinFactory.getInstance(), SLPrintBuiltinFactory.getInstance(),
                        SLSleepBuiltinFactory.getInstance(), SLToIntNodeFactory.getInstance(), SLToNodeFactory.getInstance(),
                        SLUnInterfaceBuiltinFactory.getInstance(), SLFilterBuiltinFactory.getInstance(), SLForEachBuiltinFactory.getInstance(),
                        SLMapBuiltinFactory.getInstance(), SLSortBuiltinFactory.getInstance(), SLCloseBuiltinFactory.getInstance(),
                        SLOpenBuiltinFactory.getInstance(), SLReadBuiltinFactory.getInstance(), SLReadlnBuiltinFactory.getInstance(),
                        SLWriteBuiltinFactory.getInstance(), SLCosBuiltinFactory.getInstance(), SLSinBuiltinFactory.getInstance(),
                        SLTanBuiltinFactory.getInstance());
        for (NodeFactory<? extends SLBuiltinNode> factory : builtins) {
            // One argument node per parameter of the execution signature, reading arguments in
            // order, e.g. a two-parameter builtin reads arguments 0 and 1.
            SLExpressionNode[] arguments = new SLExpressionNode[factory.getExecutionSignature().size()];
            for (int i = 0; i < arguments.length; i++) {
                arguments[i] = new SLReadArgumentNode(i);
            }
            // The cast to Object passes the array as one vararg element instead of spreading it,
            // so the factory receives the child array as a single argument.
            SLBuiltinNode node = factory.createNode((Object) arguments);
            // The registered name is the shortName of the NodeInfo annotation on the created
            // node's class.
            String name = node.getClass().getAnnotation(NodeInfo.class).shortName();
            // Builtins get an empty frame descriptor, as they take their inputs from arguments,
            // and arity -1 where parsed functions pass their parameter count.
            functionRegistry.register(name, Truffle.getRuntime().createCallTarget(new SLRootNode(language, new FrameDescriptor(), node, name, -1)));
        }
    }

    public SLFunctionRegistry getFunctionRegistry() {
        return functionRegistry;
    }

    public AllocationReporter getAllocationReporter() {
        return allocationReporter;
    }

    public BufferedReader getInput() {
        return input;
    }

    public PrintWriter getOutput() {
        return output;
    }

    /**
     * A new object without members.
     */
    @TruffleBoundary
    public DynamicObject createObject(AllocationReporter reporter) {
        // onEnter and onReturnValue bracket the allocation so instruments see it start and finish;
        // the size is reported as unknown.
        reporter.onEnter(null, 0, AllocationReporter.SIZE_UNKNOWN);
        DynamicObject object = EMPTY_SHAPE.newInstance();
        reporter.onReturnValue(object, 0, AllocationReporter.SIZE_UNKNOWN);
        return object;
    }
}
