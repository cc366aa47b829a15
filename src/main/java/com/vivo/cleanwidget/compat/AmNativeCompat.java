/*
 * Obtains the system activity manager through the static ActivityManagerNative.getDefault method,
 * found by reflection, and wraps it in an ActivityManagerProxy.
 */
package com.vivo.cleanwidget.compat;

import com.vivo.cleanwidget.util.LogUtils;
import com.vivo.cleanwidget.util.ReflectUtils;

import java.lang.reflect.Method;

public class AmNativeCompat {
    public static ActivityManagerProxy getActivityManager() {
        Class<?> clazz = ReflectUtils.classForName("android.app.ActivityManagerNative");
        if (clazz != null) {
            Method getDefault = ReflectUtils.getMethodOrNull(clazz, "getDefault");
            if (getDefault != null) {
                try {
                    return new ActivityManagerProxy(getDefault.invoke(null));
                } catch (Exception e) {
                    LogUtils.error("AMNativeCompat", "getDefault: " + e);
                }
            }
        }
        // Null is returned when the class or the method is absent or the call throws; a null
        // result from getDefault is still wrapped.
        return null;
    }
}
