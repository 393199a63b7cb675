/*
 * Registers the language with Truffle, creates the per-context state, and turns a source into a
 * runnable program. Parsing yields a call target for every function, and the returned target
 * installs all of them in the context's function registry before calling main with the caller's
 * arguments. It also maps Java values into the language's value types.
 */
package com.github.brisator.nmsl;

import com.github.brisator.nmsl.parser.SLNodeFactory;
import com.github.brisator.nmsl.runtime.SLBigNumber;
import com.github.brisator.nmsl.runtime.SLContext;
import com.github.brisator.nmsl.runtime.SLFunctionRegistry;
import com.github.brisator.nmsl.runtime.SLNull;
import com.github.brisator.nmsl.runtime.SLReflection;
import com.oracle.truffle.api.CallTarget;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;
import com.oracle.truffle.api.RootCallTarget;
import com.oracle.truffle.api.Truffle;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.interop.TruffleObject;
import com.oracle.truffle.api.nodes.RootNode;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;

@TruffleLanguage.Registration(id = SLLanguage.ID, name = "nmsl", defaultMimeType = SLLanguage.MIME_TYPE, characterMimeTypes = SLLanguage.MIME_TYPE)
public final class SLLanguage extends TruffleLanguage<SLContext> {

    public static final String ID = "nmsl";
    public static final String MIME_TYPE = "application/x-nmsl";

    @Override
    protected SLContext createContext(Env env) {
        return new SLContext(this, env);
    }

    /**
     * Registers every function of the source and runs main.
     */
    @Override
    protected CallTarget parse(ParsingRequest request) {
        Map<String, RootCallTarget> functions = SLNodeFactory.parse(this, request.getSource());
        RootCallTarget main = functions.get("main");
        // The check runs at parse time, so a source without main fails before any of its code
        // runs.
        if (main == null) {
            throw new SLException("No function main defined", null);
        }
        return Truffle.getRuntime().createCallTarget(new RootNode(this) {
            @Override
            public Object execute(VirtualFrame frame) {
                // Registration happens on each run of this target and must come before the call to
                // main, so that main can call any other function of the source.
                register(lookupContextReference(SLLanguage.class).get().getFunctionRegistry(), functions);
                return main.call(frame.getArguments());
            }
        });
    }

    @TruffleBoundary
    private static void register(SLFunctionRegistry registry, Map<String, RootCallTarget> functions) {
        // Kept behind a boundary so that iterating the map stays out of compiled code.
        functions.forEach(registry::register);
    }

    /**
     * A Java value as the language has it: boxed integers as long, floating point numbers as
     * decimals, a char as a string and null as null. With the Java type it was declared with, a
     * Java object of no type of the language is wrapped so that its members can be used.
     */
    @TruffleBoundary
    public static Object toLanguageObject(Object value, Class<?> type) {
        if (value == null) {
            return SLNull.SINGLETON;
        } else if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            // Order matters: the number and character cases come before the pass-through test, so
            // they apply even when type is null; an Integer 7 becomes the long 7.
            return ((Number) value).longValue();
        } else if (value instanceof Float || value instanceof Double) {
            // A Float is widened to double first, so 0.1f becomes the decimal 0.10000000149011612,
            // while the Double 0.1 becomes 0.1.
            return new SLBigNumber(BigDecimal.valueOf(((Number) value).doubleValue()));
        } else if (value instanceof Character) {
            return value.toString();
        } else if (type == null || value instanceof Long || value instanceof Boolean || value instanceof String || value instanceof TruffleObject
                        || value instanceof List || value instanceof Map || value instanceof Object[] || value instanceof SLReflection) {
            // With a null type, any other Java object is also returned unwrapped; only when a type
            // is given are objects outside these kinds wrapped in SLReflection.
            return value;
        }
        return new SLReflection(value);
    }
}
