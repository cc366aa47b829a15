/*
 * Resolves a class by name once at construction, then looks up and calls its public methods by
 * reflection, turning lookup and call failures into a logged null result.
 */
package com.vivo.cleanwidget.compat;

import com.vivo.cleanwidget.util.LogUtils;
import com.vivo.cleanwidget.util.ReflectUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectiveTarget {
    /**
     * Stays null when the class cannot be found; getMethodOrNull then catches the failed lookup,
     * so invoke returns null.
     */
    private Class targetClass;

    private ReflectiveTarget(String className) {
        try {
            targetClass = Class.forName(className);
        } catch (ClassNotFoundException e) {
            LogUtils.error("CompatTarget", "CompatTarget: " + e.toString());
        }
    }

    public static ReflectiveTarget forClass(String className) {
        return new ReflectiveTarget(className);
    }

    public Object invoke(Object obj, String methodName, Class[] parameterTypes, Object[] args) {
        Method method = ReflectUtils.getMethodOrNull(targetClass, methodName, parameterTypes);
        if (method != null) {
            try {
                // Exceptions thrown by the called method arrive wrapped in
                // InvocationTargetException, and a null obj for an instance method raises
                // NullPointerException; both are logged and give null.
                return method.invoke(obj, args);
            } catch (IllegalAccessException | InvocationTargetException | NullPointerException e) {
                LogUtils.error("CompatTarget", "getObjFunc: " + e);
                return null;
            }
        }
        return null;
    }

}
