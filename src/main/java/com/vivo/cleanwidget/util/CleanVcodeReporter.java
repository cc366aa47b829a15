/*
 * Sends analytics events through EventTransferProxy.singleEvent for widget exposure, clean start,
 * cancel and finish, and widget add and delete. Each method posts a Runnable to WorkThreadManager,
 * so building parameters and sending run off the caller's thread. Every event carries a
 * "desktop_tp" flag from LauncherStateManager, looked up with the static appContext, which is set
 * only when an instance is constructed, so an instance must exist before a static report runs.
 * reportWidgetActive also throttles its events to one per day per mode using timestamps kept in
 * CleanSpeedPrefs.
 */
package com.vivo.cleanwidget.util;

import android.content.Context;

import com.vivo.cleanwidget.launcher.LauncherStateManager;
import com.vivo.cleanwidget.model.CleanResult;
import com.vivo.vcode.transbaseproxy.EventTransferProxy;

import java.util.HashMap;

public class CleanVcodeReporter {
    /**
     * Static and overwritten by every constructor call; the application context is preferred, with
     * the given context used when it is null.
     */
    private static Context appContext;

    private static volatile CleanVcodeReporter instance;

    public CleanVcodeReporter(final Context context) {
        LogUtils.debug("CleanVcodeUtils", "VcodeUtils init context = " + context +
                ", context.getApplicationContext() = " + context.getApplicationContext());
        appContext = context.getApplicationContext() == null ? context :
                context.getApplicationContext();
    }

    /**
     * Double-checked locking on the volatile field creates a single instance; later calls ignore
     * their context and return the existing one.
     */
    public static CleanVcodeReporter getInstance(final Context context) {
        if (instance == null) {
            synchronized (CleanVcodeReporter.class) {
                if (instance == null) {
                    instance = new CleanVcodeReporter(context);
                }
            }
        } else {
            LogUtils.debug("CleanVcodeUtils", "VcodeUtils getInstance != null");
        }

        return instance;
    }

    public static void reportFileCleanStatus() {
        // Sends a fixed exposure event with no throttling, unlike reportWidgetActive.
        WorkThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("exposure", "1");
                params.put("desktop_tp", LauncherStateManager.getInstance(appContext).isBLauncher() ? "1" : "0");

                String label = "A519|10003";
                LogUtils.debug("CleanVcodeUtils", "vcodeForFileCleanStatus, label: " + label);
                EventTransferProxy.singleEvent("A519", label, System.currentTimeMillis(),
                        0L, params);
            }
        });
    }

    public static void reportWidgetActive(final Context context, final CleanResult result) {
        WorkThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                // Status 1 has its own timestamp. Every other status shares the recommended
                // timestamp, so those modes together report at most once a day.
                long lastReportTime = result.status == 1 ? CleanSpeedPrefs.getNormalUpdateTime(context) : CleanSpeedPrefs.getRecommUpdateTime(context);
                long currentTime = System.currentTimeMillis();
                // report at most once per day
                if (currentTime / (24 * 60 * 60 * 1000) <= lastReportTime / (24 * 60 * 60 * 1000)) {
                    LogUtils.debug("CleanVcodeUtils", "widget active already update, status: " + result.status);
                    return;
                }

                HashMap<String, String> params = new HashMap<>();
                params.put("exposure", "1");

                String label;

                if (result.status == 1) {
                    // The timestamp is written before the event is sent, so the day counts as
                    // reported from this point on.
                    CleanSpeedPrefs.setNormalUpdateTime(context, currentTime);
                    label = "A519|10001";
                } else {
                    CleanSpeedPrefs.setRecommUpdateTime(context, currentTime);
                    // Only statuses other than 1 carry recommendType as "info".
                    params.put("info", String.valueOf(result.recommendType));
                    label = "A519|10002";
                }

                params.put("desktop_tp", LauncherStateManager.getInstance(appContext).isBLauncher() ? "1" : "0");

                LogUtils.debug("CleanVcodeUtils", "vcodeForWidgetActive: " + params.toString() + " label: " + label);
                EventTransferProxy.singleEvent("A519", label, System.currentTimeMillis(),
                        0L, params);
            }
        });
    }

    /**
     * Result fields are read when the task runs on the worker thread, not when this method is
     * called.
     */
    public static void reportStartClean(final CleanResult result) {
        WorkThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("click", "1");
                // Any nonzero recommendType is reported as "1".
                params.put("status", result.recommendType == 0 ? "0" : "1");
                if (LauncherStateManager.getInstance(appContext).isBLauncher()) {
                    params.put("desktop_tp", "1");
                } else {
                    params.put("desktop_tp", "0");
                }

                String label = "A519|10004";
                LogUtils.debug("CleanVcodeUtils", "vcodeForStartClean: " + params.toString() + ", label: " + label);
                EventTransferProxy.singleEvent("A519", label, System.currentTimeMillis(),
                        0L, params);
            }
        });
    }

    public static void reportCancelClean(final CleanResult result) {
        WorkThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                // Elapsed milliseconds from fileCleanStartTime to the moment the task runs on the
                // worker thread, not to the call of reportCancelClean.
                params.put("duration", String.valueOf(System.currentTimeMillis() - result.fileCleanStartTime));
                params.put("desktop_tp", LauncherStateManager.getInstance(appContext).isBLauncher() ? "1" : "0");

                String label = "A519|10005";
                LogUtils.debug("CleanVcodeUtils", "vcodeForCancelClean: " + params.toString() + ", label: " + label);
                EventTransferProxy.singleEvent("A519", label, System.currentTimeMillis(),
                        0L, params);
            }
        });
    }

    /**
     * Maps the two provider class names passed by CleanWidgetProvider to display labels; any other
     * name gives an empty string. Because it is an instance method, the add and delete reports are
     * instance methods reached through getInstance.
     */
    private String getWidgetLabel(String name) {
        switch (name) {
            case "com.vivo.cleanwidget.receiver.CleanWidgetProvider":
                return "清理加速·黑";
            case "com.vivo.cleanwidget.receiver.CleanWidgetLightProvider":
                return "清理加速·白";
        }

        return "";
    }

    public static void reportCleanFinished(final CleanResult result) {
        WorkThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                // Sizes are divided by 1,000,000 with integer truncation, e.g. 2,500,000 gives
                // "2"; both durations are measured from the shared startTime, so memory and file
                // durations can be compared.
                params.put("ram_rele_cnt", String.valueOf(result.memCleanSize / (1000 * 1000)));
                params.put("ram_rele_dur", String.valueOf(result.memFinishTime - result.startTime));
                params.put("rubbish_cnt", String.valueOf(result.fileCleanSize / (1000 * 1000)));
                params.put("rubbish_dur", String.valueOf(result.fileFinishTime - result.startTime));
                // fileFinishType maps 3→"1", 2→"2", 4→"3", 5→"4". Any other value gives "0".
                params.put("status", result.fileFinishType == 3 ? "1" : (result.fileFinishType == 2 ? "2" : (result.fileFinishType == 4 ? "3" : (result.fileFinishType == 5 ? "4" : "0"))));
                if (LauncherStateManager.getInstance(appContext).isBLauncher()) {
                    params.put("desktop_tp", "1");
                } else {
                    params.put("desktop_tp", "0");
                }

                String label = "A519|10006";
                LogUtils.debug("CleanVcodeUtils", "vcodeForCleanFinished: " + params.toString() + ", label: " + label);
                EventTransferProxy.singleEvent("A519", label, System.currentTimeMillis(),
                        0L, params);
            }
        });
    }

    /**
     * CleanWidgetProvider reaches this through getInstance, which also sets appContext before the
     * posted task reads it.
     */
    public void reportAddWidget(final String widgetName) {
        WorkThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("add_widget_name", "" + getWidgetLabel(widgetName));
                params.put("desktop_tp", LauncherStateManager.getInstance(appContext).isBLauncher() ? "1" : "0");

                String label = "A519|10007";
                LogUtils.debug("CleanVcodeUtils", "vcodeForAddWidget: " + params.toString() + ", label: " + label);
                EventTransferProxy.singleEvent("A519", label, System.currentTimeMillis(),
                        0L, params);
            }
        });
    }

    public void reportDeleteWidget(final String widgetName) {
        WorkThreadManager.getInstance().post(new Runnable() {
            @Override
            public void run() {
                HashMap<String, String> params = new HashMap<>();
                params.put("delete_widget_name", "" + getWidgetLabel(widgetName));
                params.put("desktop_tp", LauncherStateManager.getInstance(appContext).isBLauncher() ? "1" : "0");

                String label = "A519|10008";
                LogUtils.debug("CleanVcodeUtils", "vcodeForDeleteWidget: " + params.toString() + ", label: " + label);
                EventTransferProxy.singleEvent("A519", label, System.currentTimeMillis(),
                        0L, params);
            }
        });
    }
}
