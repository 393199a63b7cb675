/*
 * Builds the node for the print builtin and specializes it by the type of its single argument. The
 * singleton factory reports the node class and signature, and makes SLPrintBuiltinNodeGen, which
 * keeps only the first argument expression. `state` holds one bit per print overload: 0b1 long,
 * 0b10 boolean, 0b100 String and 0b1000 any Object. execute picks an unboxed path when exactly the
 * long bit or exactly the boolean bit is set, and otherwise tests the value against each active
 * bit in turn. A value that no active bit takes is sent to executeAndSpecialize, which sets the
 * matching bit, fetches the context reference if it is still missing, and prints. Every print call
 * receives the current SLContext from that reference.
 */
package com.github.brisator.nmsl.builtins;

import com.github.brisator.nmsl.SLLanguage;
import com.github.brisator.nmsl.nodes.SLExpressionNode;
import com.github.brisator.nmsl.runtime.SLContext;
import com.oracle.truffle.api.CompilerDirectives;
import com.oracle.truffle.api.TruffleLanguage;
import com.oracle.truffle.api.dsl.GeneratedBy;
import com.oracle.truffle.api.dsl.NodeFactory;
import com.oracle.truffle.api.frame.VirtualFrame;
import com.oracle.truffle.api.nodes.Node;
import com.oracle.truffle.api.nodes.NodeCost;
import com.oracle.truffle.api.nodes.UnexpectedResultException;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.locks.Lock;

@GeneratedBy(SLPrintBuiltin.class)
public final class SLPrintBuiltinFactory implements NodeFactory<SLPrintBuiltin> {

    /**
     * Made on the first getInstance call and reused after that.
     */
    private static SLPrintBuiltinFactory instance;

    public Class<SLPrintBuiltin> getNodeClass() {
        return SLPrintBuiltin.class;
    }

    private SLPrintBuiltinFactory() {
    }

    public List<Class<? extends Node>> getExecutionSignature() {
        return Arrays.asList(SLExpressionNode.class);
    }

    public List<List<Class<?>>> getNodeSignatures() {
        return Arrays.asList(Arrays.asList(SLExpressionNode[].class));
    }

    /**
     * Exactly one argument is accepted, and it must be null or an SLExpressionNode[]. Anything
     * else throws IllegalArgumentException.
     */
    public SLPrintBuiltin createNode(Object... arguments) {
        if (arguments.length == 1 && (arguments[0] == null || arguments[0] instanceof SLExpressionNode[])) {
            return create((SLExpressionNode[]) arguments[0]);
        } else {
            throw new IllegalArgumentException("Invalid create signature.");
        }
    }

    public static NodeFactory<SLPrintBuiltin> getInstance() {
        if (instance == null) {
            instance = new SLPrintBuiltinFactory();
        }
        return instance;
    }

    @GeneratedBy(SLPrintBuiltin.class)
    public static final class SLPrintBuiltinNodeGen extends SLPrintBuiltin {

        @Child private SLExpressionNode argument0Node_;
        /**
         * Bits for the active overloads. The same value may have several bits, and bits are only
         * ever added.
         */
        @CompilerDirectives.CompilationFinal private int state;
        /**
         * Filled in by executeAndSpecialize before any state bit is set. Every fast path needs a
         * bit, so it can read this without a null check.
         */
        @CompilerDirectives.CompilationFinal private TruffleLanguage.ContextReference<SLContext> languageContextReference;

        private SLPrintBuiltinNodeGen(SLExpressionNode[] arguments) {
            // Only the first argument expression is kept. A null or empty array leaves the child
            // null.
            argument0Node_ = arguments != null && 0 < arguments.length ? arguments[0] : null;
        }

        protected Object execute(VirtualFrame frameValue) {
            int state = this.state;
            // Taken only when bit 0b1 is the sole bit set. A state of 0 also passes the mask test,
            // so the inner check sends a fresh node to the generic path.
            if ((state & 0b1110) == 0b0) {
                if (state != 0) {
                    return executeLong(frameValue, state);
                }
            } else if ((state & 0b1101) == 0b0) {
                if (state != 0) {
                    return executeBoolean(frameValue, state);
                }
            }
            return executeGeneric(frameValue, state);
        }

        private Object executeLong(VirtualFrame frameValue, int state) {
            long argument0Value;
            try {
                argument0Value = argument0Node_.executeLong(frameValue);
            } catch (UnexpectedResultException ex) {
                // The child produced something other than a long. Its actual value is passed on,
                // so a new bit is added and the print still happens.
                return executeAndSpecialize(ex.getResult());
            }
            assert (state & 0b1) != 0;
            return print(argument0Value, languageContextReference.get());
        }

        private Object executeBoolean(VirtualFrame frameValue, int state) {
            boolean argument0Value;
            try {
                argument0Value = argument0Node_.executeBoolean(frameValue);
            } catch (UnexpectedResultException ex) {
                return executeAndSpecialize(ex.getResult());
            }
            assert (state & 0b10) != 0;
            return print(argument0Value, languageContextReference.get());
        }

        private Object executeGeneric(VirtualFrame frameValue, int state) {
            Object argument0Value = argument0Node_.executeGeneric(frameValue);
            // Tested in order long, boolean, String, then Object. With several bits set, the first
            // matching type decides which print overload runs.
            if ((state & 0b1) != 0 && argument0Value instanceof Long) {
                long argument0Value_ = (long) argument0Value;
                return print(argument0Value_, languageContextReference.get());
            }
            if ((state & 0b10) != 0 && argument0Value instanceof Boolean) {
                boolean argument0Value_ = (boolean) argument0Value;
                return print(argument0Value_, languageContextReference.get());
            }
            if ((state & 0b100) != 0 && (argument0Value instanceof String)) {
                String argument0Value_ = (String) argument0Value;
                return print(argument0Value_, languageContextReference.get());
            }
            // Once the Object bit is set, every value that the earlier tests rejected is printed
            // here, and this method no longer respecializes.
            if ((state & 0b1000) != 0) {
                return print(argument0Value, languageContextReference.get());
            }
            // No active bit took the value, so compiled code is invalidated before `state`
            // changes.
            CompilerDirectives.transferToInterpreterAndInvalidate();
            return executeAndSpecialize(argument0Value);
        }

        private Object executeAndSpecialize(Object argument0Value) {
            Lock lock = getLock();
            // hasLock records whether a branch already released the lock before calling print.
            // That way the outer finally unlocks exactly once, and printing runs outside the lock.
            boolean hasLock = true;
            lock.lock();
            try {
                int state = this.state;
                int oldState = state;
                try {
                    // Each type branch first makes sure the context reference exists and then sets
                    // its bit. This order keeps the rule that a set bit implies a non-null
                    // reference.
                    if (argument0Value instanceof Long) {
                        long argument0Value_ = (long) argument0Value;
                        TruffleLanguage.ContextReference<SLContext> languageContextReference_ = this.languageContextReference;
                        if (languageContextReference_ == null) {
                            this.languageContextReference = languageContextReference_ = super.lookupContextReference(SLLanguage.class);
                        }
                        this.state = state = state | 0b1;
                        lock.unlock();
                        hasLock = false;
                        return print(argument0Value_, languageContextReference_.get());
                    }
                    if (argument0Value instanceof Boolean) {
                        boolean argument0Value_ = (boolean) argument0Value;
                        TruffleLanguage.ContextReference<SLContext> languageContextReference_ = this.languageContextReference;
                        if (languageContextReference_ == null) {
                            this.languageContextReference = languageContextReference_ = super.lookupContextReference(SLLanguage.class);
                        }
                        this.state = state = state | 0b10;
                        lock.unlock();
                        hasLock = false;
                        return print(argument0Value_, languageContextReference_.get());
                    }
                    if (argument0Value instanceof String) {
                        String argument0Value_ = (String) argument0Value;
                        TruffleLanguage.ContextReference<SLContext> languageContextReference_ = this.languageContextReference;
                        if (languageContextReference_ == null) {
                            this.languageContextReference = languageContextReference_ = super.lookupContextReference(SLLanguage.class);
                        }
                        this.state = state = state | 0b100;
                        lock.unlock();
                        hasLock = false;
                        return print(argument0Value_, languageContextReference_.get());
                    }
                    // Values of any other type, including null, get the Object overload.
                    TruffleLanguage.ContextReference<SLContext> languageContextReference_ = this.languageContextReference;
                    if (languageContextReference_ == null) {
                        this.languageContextReference = languageContextReference_ = super.lookupContextReference(SLLanguage.class);
                    }
                    this.state = state = state | 0b1000;
                    lock.unlock();
                    hasLock = false;
                    return print(argument0Value, languageContextReference_.get());
                } finally {
                    // The first specialization from a blank node is not reported.
                    if (oldState != 0) {
                        checkForPolymorphicSpecialize(oldState);
                    }
                }
            } finally {
                if (hasLock) {
                    lock.unlock();
                }
            }
        }

        private void checkForPolymorphicSpecialize(int oldState) {
            int newState = this.state;
            // Reports whenever this call added a bit. If the bit was already set, the XOR is zero
            // and nothing is reported.
            if ((oldState ^ newState) != 0) {
                reportPolymorphicSpecialize();
            }
        }

        public NodeCost getCost() {
            int state = this.state;
            if (state == 0) {
                return NodeCost.UNINITIALIZED;
            } else if ((state & (state - 1)) == 0 /* is-single-active */) {
                return NodeCost.MONOMORPHIC;
            }
            return NodeCost.POLYMORPHIC;
        }

    }

    /**
     * Only this path builds the node, whether it is called directly or through createNode.
     */
    public static SLPrintBuiltin create(SLExpressionNode[] arguments) {
        return new SLPrintBuiltinNodeGen(arguments);
    }

}
