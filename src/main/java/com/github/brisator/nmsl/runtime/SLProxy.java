package com.github.brisator.nmsl.runtime;

import com.github.brisator.nmsl.SLLanguage;
import com.oracle.truffle.api.interop.InteropLibrary;
import com.oracle.truffle.api.nodes.IndirectCallNode;
import com.oracle.truffle.api.object.DynamicObject;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * An object of the program as an implementation of a Java interface: a call of a method of the
 * interface runs the object's function of the same name with the call's arguments.
 */
public final class SLProxy implements InvocationHandler {

    private final DynamicObject object;
    private final InteropLibrary library;
    private final IndirectCallNode callNode;

    private SLProxy(DynamicObject object, InteropLibrary library, IndirectCallNode callNode) {
        this.object = object;
        this.library = library;
        this.callNode = callNode;
    }

    /**
     * The implementation, as a Java object of the program.
     */
    public static Object getProxy(DynamicObject obj, Class<?> iface, InteropLibrary lib, IndirectCallNode call) {
        return new SLReflection(Proxy.newProxyInstance(iface.getClassLoader(), new Class<?>[]{iface}, new SLProxy(obj, lib, call)));
    }

    /**
     * The object behind an implementation made by getProxy, or null for any other value.
     */
    public static Object getObject(Object value) {
        Object proxy = value instanceof SLReflection ? ((SLReflection) value).getObject() : value;
        if (proxy != null && Proxy.isProxyClass(proxy.getClass()) && Proxy.getInvocationHandler(proxy) instanceof SLProxy) {
            return ((SLProxy) Proxy.getInvocationHandler(proxy)).object;
        }
        return null;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        if (method.getDeclaringClass() == Object.class) {
            return method.invoke(this, args);
        }
        Object[] arguments = new Object[method.getParameterCount()];
        for (int i = 0; i < arguments.length; i++) {
            arguments[i] = SLLanguage.toLanguageObject(args[i], method.getParameterTypes()[i]);
        }
        SLFunction function = (SLFunction) library.readMember(object, method.getName());
        return SLReflection.toJava(function.call(callNode, arguments), method.getReturnType());
    }
}
