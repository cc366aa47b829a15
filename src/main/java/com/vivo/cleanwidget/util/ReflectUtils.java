/*
 * Reflection lookups that log the failure and return null instead of throwing.
 */
package com.vivo.cleanwidget.util;

import java.lang.reflect.Method;

public class ReflectUtils {
    private static final String TAG = ReflectUtils.class.getSimpleName() + " ";

    public static Class classForName(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.error(TAG, className + "is not found!");
            return null;
        }
    }

    public static Method getMethodOrNull(Class<?> clazz, String methodName, Class<?>... parameterTypes) {
        try {
            // getMethod finds only public methods, inherited ones included; a missing method, a
            // mismatched parameter list or a null class all land in the catch and give null.
            return clazz.getMethod(methodName, parameterTypes);
        } catch (Exception e) {
            LogUtils.debug(TAG, "getMethod e " + e.toString());
        }
        return null;
    }

}
