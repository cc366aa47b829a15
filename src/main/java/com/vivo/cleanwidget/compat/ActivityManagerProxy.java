/*
 * Wraps an activity manager binder object and calls its process-observer registration methods by
 * reflection through the shared ReflectiveTarget. AmNativeCompat builds instances from
 * ActivityManagerNative.getDefault.
 */
package com.vivo.cleanwidget.compat;

import android.app.IProcessObserver;

/**
 * A compat layer for android.app.IActivityManager
 */
public class ActivityManagerProxy {
    /**
     * Resolved once when the class loads; if the interface is absent, every invoke returns null
     * and both calls do nothing.
     */
    public static final ReflectiveTarget activityManagerClass = ReflectiveTarget.forClass("android.app.IActivityManager");
    private final Object activityManager;

    public ActivityManagerProxy(Object activityManager) {
        this.activityManager = activityManager;
    }

    public void registerObserver(IProcessObserver observer) {
        activityManagerClass.invoke(this.activityManager, "registerProcessObserver",
            new Class[]{IProcessObserver.class}, new Object[]{observer});
    }

    public void unregisterObserver(IProcessObserver observer) {
        activityManagerClass.invoke(this.activityManager, "unregisterProcessObserver",
            new Class[]{IProcessObserver.class}, new Object[]{observer});
    }
}
