package com.github.brisator.nmsl.runtime;

import com.github.brisator.nmsl.SLLanguage;
import com.oracle.truffle.api.CompilerDirectives.TruffleBoundary;

import java.lang.invoke.MethodType;
import java.lang.reflect.Constructor;
import java.lang.reflect.Executable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A Java object in the program: its public fields can be read and written, and its public methods
 * called. Values of the language go to Java as the parameter types ask (a long as an int or
 * double, a decimal as a double or BigDecimal, a one-character string as a char).
 */
public final class SLReflection {

    private final Object object;

    public SLReflection(Object object) {
        this.object = object;
    }

    /**
     * A new instance of the class, made by the public constructor the arguments fit.
     */
    @TruffleBoundary
    public SLReflection(Class<?> clazz, Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        Constructor<?> constructor = (Constructor<?>) find(clazz.getConstructors(), args, clazz.getName());
        this.object = constructor.newInstance(toJava(args, constructor.getParameterTypes()));
    }

    public Object getObject() {
        return object;
    }

    /**
     * The public field of the name, or else the method of the name to call.
     */
    @TruffleBoundary
    public Object read(String name) throws IllegalAccessException {
        return read(object.getClass(), object, name);
    }

    @TruffleBoundary
    public static Object read(Class<?> clazz, Object receiver, String name) throws IllegalAccessException {
        for (Field field : clazz.getFields()) {
            if (field.getName().equals(name) && (receiver != null || Modifier.isStatic(field.getModifiers()))) {
                return SLLanguage.toLanguageObject(field.get(receiver), field.getType());
            }
        }
        return new SLReflectionMethod(clazz, receiver, name);
    }

    @TruffleBoundary
    public void write(String name, Object value) throws NoSuchFieldException, IllegalAccessException {
        Field field = object.getClass().getField(name);
        field.set(object, toJava(value, field.getType()));
    }

    @Override
    @TruffleBoundary
    public String toString() {
        return String.valueOf(object);
    }

    /**
     * The first public method or constructor of the name whose parameters the arguments fit,
     * preferring the one that converts the fewest of them.
     */
    private static Executable find(Executable[] candidates, Object[] args, String name) throws NoSuchMethodException {
        Executable best = null;
        int bestKept = -1;
        for (Executable candidate : candidates) {
            if (candidate.getParameterCount() != args.length || candidate instanceof Method && !candidate.getName().equals(name)) {
                continue;
            }
            Object[] converted = toJava(args, candidate.getParameterTypes());
            int kept = 0;
            for (int i = 0; i < args.length; i++) {
                Class<?> type = candidate.getParameterTypes()[i];
                if (converted[i] == null ? type.isPrimitive() : !wrap(type).isInstance(converted[i])) {
                    kept = -1;
                    break;
                }
                kept += converted[i] == args[i] ? 1 : 0;
            }
            if (kept > bestKept) {
                best = candidate;
                bestKept = kept;
            }
        }
        if (best == null) {
            throw new NoSuchMethodException(name);
        }
        return best;
    }

    static Object[] toJava(Object[] args, Class<?>[] types) {
        Object[] result = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            result[i] = toJava(args[i], types[i]);
        }
        return result;
    }

    private static Class<?> wrap(Class<?> type) {
        return MethodType.methodType(type).wrap().returnType();
    }

    static Object toJava(Object value, Class<?> type) {
        Class<?> wrapper = wrap(type);
        if (value instanceof SLReflection) {
            return ((SLReflection) value).object;
        } else if (value == SLNull.SINGLETON) {
            return null;
        } else if (value instanceof Long || value instanceof Integer) {
            long number = ((Number) value).longValue();
            return wrapper == Integer.class ? (Object) (int) number : wrapper == Double.class ? (Object) (double) number : value;
        } else if (value instanceof SLBigNumber) {
            BigDecimal number = ((SLBigNumber) value).getValue();
            return wrapper == Double.class ? (Object) number.doubleValue() : type == BigDecimal.class ? number : value;
        } else if (value instanceof String && wrapper == Character.class && ((String) value).length() == 1) {
            return ((String) value).charAt(0);
        }
        return value;
    }

    /**
     * A method of a Java object, or a static method of a class, to be called.
     */
    public static final class SLReflectionMethod {

        private final Class<?> clazz;
        private final Object receiver;
        private final String name;

        SLReflectionMethod(Class<?> clazz, Object receiver, String name) {
            this.clazz = clazz;
            this.receiver = receiver;
            this.name = name;
        }

        public String getName() {
            return name;
        }

        @TruffleBoundary
        public Object invoke(Object[] args) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException {
            List<Method> methods = new ArrayList<>(Arrays.asList(clazz.getMethods()));
            methods.removeIf(m -> receiver == null && !Modifier.isStatic(m.getModifiers()));
            Method method = (Method) find(methods.toArray(new Method[0]), args, name);
            return SLLanguage.toLanguageObject(method.invoke(receiver, toJava(args, method.getParameterTypes())), method.getReturnType());
        }
    }
}
