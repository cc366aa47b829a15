/*
 * Keeps a process-wide cached copy of the current_desktop_type system setting and answers whether
 * it marks the launcher as type 1. The singleton reads the setting once when it is created. After
 * registerObserver, each change notification posts a refresh to the shared work thread, which
 * reads the setting again into the same LauncherStateInfo. isBLauncher only reads the cache and
 * never queries settings itself.
 */
package com.vivo.cleanwidget.launcher;

import android.content.Context;
import android.database.ContentObserver;
import android.net.Uri;
import android.provider.Settings;

import com.vivo.cleanwidget.util.LogUtils;
import com.vivo.cleanwidget.util.WorkThreadManager;

public class LauncherStateManager {

    LauncherStateInfo launcherState = new LauncherStateInfo();
    public Context context;
    private ContentObserver launcherObserver = null;
    public static LauncherStateManager instance;
    /**
     * registerObserver watches exactly this URI, with notifyForDescendants set to false.
     */
    private final Uri desktopTypeUri = Settings.System.getUriFor("current_desktop_type");

    /**
     * One Runnable object is reused so scheduleRefresh can cancel a still-pending copy before
     * posting again.
     */
    private Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            if (context == null) {
                return;
            }

            LogUtils.debug("CleanSpeed.LauncherStateManager", "updateLauncherState start");
            refreshState();
        }
    };

    private LauncherStateManager(Context context) {
        LogUtils.debug("CleanSpeed.LauncherStateManager", "LauncherStateManager init context =" + context + ";context.getApplicationContext()=" + context.getApplicationContext());
        // The application context is kept when available, so the static singleton does not hold on
        // to the caller's component context.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        init();
    }

    /**
     * Only the first call's context is used; later calls return the existing instance and ignore
     * their argument.
     */
    public static LauncherStateManager getInstance(Context context) {

        if (instance == null) {
            synchronized (LauncherStateManager.class) {
                if (instance == null) {
                    instance = new LauncherStateManager(context);
                }
            }
        } else {
            LogUtils.debug("CleanSpeed.LauncherStateManager", "LauncherStateManager getInstance!=null");
        }
        return instance;
    }

    private int readDesktopType(Context ctx) {
        // Falls back to 0 when the setting is absent, which isBLauncher reads as not type 1.
        int type = Settings.System.getInt(ctx.getContentResolver(),
            "current_desktop_type", 0);
        LogUtils.debug("CleanSpeed.LauncherStateManager", "getLauncherTypeFromSettings type = " + type);
        return type;
    }

    private void init() {
        LogUtils.debug("CleanSpeed.LauncherStateManager", "init...");
        refreshState();
    }

    private void scheduleRefresh() {
        // Removing first means a burst of notifications leaves at most one queued refresh.
        WorkThreadManager.getInstance().removeTask(refreshTask);
        WorkThreadManager.getInstance().post(refreshTask);
    }

    private void refreshState() {
        if (launcherState == null) {
            launcherState = new LauncherStateInfo();
        }
        launcherState.setLauncherType(readDesktopType(context));
    }

    public void registerObserver() {
        if (context == null) {
            return;
        }
        LogUtils.debug("CleanSpeed.LauncherStateManager", "registerObserver");
        // With no Handler, onChange runs wherever the notification is delivered, so it only
        // schedules work on the work thread.
        launcherObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                super.onChange(selfChange);
                LogUtils.debug("CleanSpeed.LauncherStateManager", "onChange...");
                scheduleRefresh();
            }
        };
        try {
            context.getContentResolver().registerContentObserver(
                desktopTypeUri, false, launcherObserver);
        } catch (Exception e) {
            LogUtils.error("CleanSpeed.LauncherStateManager", e.getMessage());
        }
    }

    public void unregisterObserver() {
        if (context != null) {
            try {
                context.getContentResolver().unregisterContentObserver(launcherObserver);
                LogUtils.debug("CleanSpeed.LauncherStateManager", "onDestroy");
            } catch (Exception e) {
                LogUtils.error("CleanSpeed.LauncherStateManager", "onDestroy exception:" + e);
            }
        }
        // Cleared even when unregistering fails, so a later registerObserver starts from a fresh
        // observer.
        launcherObserver = null;
    }

    public boolean isBLauncher() {
        LogUtils.debug("CleanSpeed.LauncherStateManager", "mLauncherStateInfo.isBLauncher() = " + launcherState.isBLauncher());
        return launcherState.isBLauncher();
    }
}
