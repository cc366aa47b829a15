/*
 * Process-wide singleton that holds the application context and, on first creation, registers the
 * LauncherStateManager observer. clearAllData unregisters that observer again; nothing
 * re-registers it while the same instance stays alive.
 */
package com.vivo.cleanwidget;

import android.content.Context;

import com.vivo.cleanwidget.launcher.LauncherStateManager;
import com.vivo.cleanwidget.util.LogUtils;

public class CleanSpeedModel {
    private static final String TAG = "CleanSpeedModel";
    public static CleanSpeedModel instance;
    private Context appContext;

    private CleanSpeedModel(Context context) {
        LogUtils.debug(TAG, "CleanSpeedModel init context = " + context
                + ",context.getApplicationContext() = " + context.getApplicationContext());
        // Falls back to the given context when getApplicationContext returns null.
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        LauncherStateManager.getInstance(appContext).registerObserver();
    }

    /**
     * Double-checked locking creates the instance once. Only the first caller's context is used,
     * and later contexts are ignored.
     */
    public static CleanSpeedModel getInstance(Context context) {
        if (instance == null) {
            synchronized (CleanSpeedModel.class) {
                if (instance == null) {
                    LogUtils.debug(TAG, "CleanSpeedModel getInstance");
                    instance = new CleanSpeedModel(context);
                }
            }
        } else {
            LogUtils.debug(TAG, "CleanSpeedModel getInstance!=null");
        }
        return instance;
    }

    public void clearAllData() {
        LogUtils.debug(TAG, "clearAllData");
        LauncherStateManager.getInstance(appContext).unregisterObserver();
    }
}
