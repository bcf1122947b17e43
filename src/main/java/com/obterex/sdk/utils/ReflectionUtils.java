/*
 * Thin wrappers over java.lang.reflect for finding classes by name and creating or calling them.
 * Every invoke helper routes through invokeMethod, which resolves a public method, inherited ones
 * included, by exact parameter types. A null instance there makes it a static call. classExists
 * and methodExists catch failures, print the stack trace and return false, while the other methods
 * pass reflection exceptions on to the caller.
 */
package com.obterex.sdk.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public final class ReflectionUtils {

    public static Class forName(final String str) throws ClassNotFoundException {
        return Class.forName(str);
    }

    @SuppressWarnings("unused")
    public static boolean classExists(final String str) {
        try {
            final Class<?> result = Class.forName(str);
            return result != null;
        } catch (final ClassNotFoundException ce) {
            ce.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings("unused")
    public static boolean methodExists(final String strClass, final String strMethod) {
        try {
            final Class<?> cobj = Class.forName(strClass);
            cobj.getMethod(strMethod);
            return true;
        } catch (final Exception ce) {
            ce.printStackTrace();
            return false;
        }
    }

    @SuppressWarnings({"rawtypes", "unused", "unchecked"})
    public static Object createInstance(final String className, final Class[] parameterTypes,
            final Object... args) throws
            ClassNotFoundException, NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        final Class clazz = Class.forName(className);
        // getConstructor finds only public constructors whose parameter types match exactly. For
        // example, new Class[]{String.class} will not match a constructor declared to take Object.
        final Constructor declaredConstructor = clazz.getConstructor(parameterTypes);

        return declaredConstructor.newInstance(args);
    }

    public static Object createDefaultInstance(final String str) throws ClassNotFoundException,
            InstantiationException,
            IllegalAccessException {
        return createDefaultInstance(forName(str));
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public static Object createDefaultInstance(final Class clazz) throws InstantiationException,
            IllegalAccessException {
        // Class.newInstance needs an accessible no-argument constructor, and it rethrows whatever
        // that constructor throws without wrapping it.
        return clazz.newInstance();
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public static Object invokeStaticMethod(final String className, final String method,
            final Class[] parameterTypes, final Object... args) throws
            ClassNotFoundException, NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        return invokeMethod(Class.forName(className), method, null, parameterTypes, args);
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public static Object invokeInstanceMethod(final String className, final String method,
            final Class[] parameterTypes, final Object... args) throws
            ClassNotFoundException, NoSuchMethodException, InstantiationException,
            IllegalAccessException, InvocationTargetException {
        // A fresh instance is built with the no-argument constructor on every call, so no state
        // carries over between calls.
        return invokeMethod(Class.forName(className),
                method,
                createDefaultInstance(className),
                parameterTypes,
                args);
    }

    @SuppressWarnings({"rawtypes", "unused"})
    public static Object invokeInstanceMethod(final Object instance, final String method,
            final Class[] parameterTypes,
            final Object... args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        return invokeMethod(instance.getClass(), method, instance, parameterTypes, args);
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private static Object invokeMethod(final Class cla, final String method, final Object instance,
            final Class[] parameterTypes,
            final Object... args) throws NoSuchMethodException, IllegalAccessException,
            InvocationTargetException {
        // invoke wraps any exception thrown by the target method in InvocationTargetException. A
        // null instance works only when the resolved method is static.
        return cla.getMethod(method, parameterTypes).invoke(instance, args);
    }
}
