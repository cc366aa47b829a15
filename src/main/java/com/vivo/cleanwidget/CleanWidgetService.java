/*
 * Runs a one-tap speed clean for the home-screen widgets. A clean_start command asks for
 * background apps to be killed and waits for the KILL_ALL_APPS_DONE broadcast. It also binds an
 * external cache-cleaning service. Timers posted at 2 s, 4 s and 8 s, plus size polling capped at
 * 25 s, then decide when both halves count as finished. Cleaner callbacks and client Messenger
 * messages are posted onto one main-looper handler, where they share a single CleanResult.
 * updateRemoteStatus pushes that state to widgets as a bundle, and a recommend check throttled to
 * 30 s moves idle widgets into a recommended state.
 */
package com.vivo.cleanwidget;

import android.app.IProcessObserver;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.widget.RemoteViews;

import com.cleaner.service.aidl.Callback;
import com.cleaner.service.aidl.SpaceCleaner;
import com.vivo.cleanwidget.compat.ActivityManagerProxy;
import com.vivo.cleanwidget.compat.AmNativeCompat;
import com.vivo.cleanwidget.model.CleanResult;
import com.vivo.cleanwidget.receiver.CleanWidgetLightProvider;
import com.vivo.cleanwidget.receiver.CleanWidgetProvider;
import com.vivo.cleanwidget.util.CleanSpeedPrefs;
import com.vivo.cleanwidget.util.CleanUtils;
import com.vivo.cleanwidget.util.CleanVcodeReporter;
import com.vivo.cleanwidget.util.LogUtils;
import com.vivo.widget.cleanspeed.R;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CleanWidgetService extends Service {
    private static final String TAG = "CleanWidgetService";
    /**
     * Static, so it outlives a service instance and is visible through getWidgetIds. It holds the
     * ids whose clean_start was accepted and blocks a repeat start from them until it is cleared,
     * 2.5 s after a finish or on widget_uninstall.
     */
    private static HashSet<Integer> widgetIds = new HashSet<>();
    private Context context;
    /**
     * Created in onCreate and read and written by every path below, so these methods rely on
     * onCreate having run.
     */
    private CleanResult cleanStatus;

    private ComponentName cleanWidgetComponent;
    private ComponentName lightWidgetComponent;
    private AppWidgetManager appWidgetManager;
    /**
     * Set only when the binding completes while a clean is running; cancelFileClean and a
     * disconnect null it again.
     */
    private SpaceCleaner spaceCleaner;
    private ActivityManagerProxy processManager;

    /**
     * Registered on each clean start; onMemoryCleanFinished removes it on the first broadcast.
     */
    private BroadcastReceiver killAppsReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            CleanWidgetService.this.onMemoryCleanFinished(intent);
        }
    };

    /**
     * Runs on a binder thread, so the result is posted to the main-looper handler before it
     * touches cleanStatus.
     */
    private Callback.Stub spaceCleanCallback = new Callback.Stub() {
        public void onResult(final int type, final String content) {
            CleanWidgetService.this.handler.post(new Runnable() {
                public void run() {
                    CleanWidgetService.this.onFileCleanFinished(type, content);
                }
            });
        }
    };

    private ServiceConnection fileCleanConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            CleanWidgetService.this.onFileCleanConnected(iBinder);
        }

        public void onServiceDisconnected(ComponentName componentName) {
            CleanWidgetService.this.onFileCleanDisconnected();
        }
    };

    private Runnable fileCleanSizeUpdater = new Runnable() {
        public void run() {
            CleanWidgetService.this.onFileCleanSizeUpdate();
        }
    };

    private Handler handler = new Handler(Looper.getMainLooper()) {
        public void handleMessage(Message message) {
            CleanWidgetService.this.onRemoteStatusUpdate(message);
        }
    };

    private Messenger messenger;
    private IProcessObserver processObserver;

    public static HashSet<Integer> getWidgetIds() {
        return widgetIds;
    }

    /**
     * A tap while a clean runs, or while its result is shown (status 5), only redraws the widget.
     * Otherwise status 3 is set before the first redraw, and the receiver is registered before the
     * kill request so a fast completion broadcast is not missed.
     */
    private void startCleanTask(int widgetId) {
        if (CleanUtils.isDarkStyle(cleanStatus.status)
                || cleanStatus.status == 5) {
            LogUtils.debug(TAG, "clean already started, enter status " + cleanStatus.status);
            updateRemoteStatus(widgetId);
            return;
        }
        LogUtils.debug(TAG, "startCleanSpeedTask\uff0cwidgetId:" + widgetId);
        cleanStatus.reset();
        cleanStatus.widgetActive = true;
        cleanStatus.status = 3;
        cleanStatus.widgetId = widgetId;
        cleanStatus.startTime = System.currentTimeMillis();
        cleanStatus.memBefore = CleanUtils.getAvailMem(context);
        updateRemoteStatus(widgetId);
        registerCleanReceivers();
        CleanUtils.sendKillBgApps(context);
        bindFileCleanService();
        // The first timed check, 2 s after start; it chains the 4 s check and later timeouts.
        handler.postDelayed(new Runnable() {
            public void run() {
                CleanWidgetService.this.checkCleanFinishedIn2s();
            }
        }, 2000);
        CleanVcodeReporter.getInstance(context);
        CleanVcodeReporter.reportStartClean(cleanStatus);
    }

    /**
     * Results that arrive after the clean left its running state are dropped. This finishes
     * directly only when memory is done, status is still 3 and more than 2 s have passed. Within
     * the first 2 s, the 2 s check finishes the clean instead. In status 4, the next size poll
     * sees fileFinishTime and finishes.
     */
    private void onFileCleanFinished(int type, String content) {
        LogUtils.debug(TAG, "onFileCleanFinished content:" + content + " type:" + type
                + " status:" + cleanStatus.status);
        if (!CleanUtils.isDarkStyle(cleanStatus.status)) {
            return;
        }
        cleanStatus.fileCleanSize = CleanUtils.parseCleanSize(content);
        cleanStatus.fileFinishTime = System.currentTimeMillis();
        cleanStatus.fileFinishType = 1;
        // fileFinishType is already 1 here, so cancelFileClean unbinds without sending
        // setLevel(0).
        cancelFileClean();
        if (cleanStatus.memFinishType > 0 && cleanStatus.status == 3
                && cleanStatus.fileFinishTime - cleanStatus.startTime > 2000) {
            LogUtils.debug(TAG, "mem clean and file clean end in 4s");
            onCleanSpeedFinished();
        }
    }

    private void handleCommand(Intent intent) {
        if (intent == null) {
            return;
        }
        String action = CleanUtils.getStringExtraSafe(intent, "service_action");
        int widgetId = CleanUtils.getIntExtraSafe(intent, "widget_id");
        LogUtils.debug(TAG, "onHandleCommand action:" + action + ", widgetId:" + widgetId);
        // Repeated taps from the same widget during one clean start only one task.
        if ("clean_start".equals(action)) {
            if (!widgetIds.contains(widgetId)) {
                widgetIds.add(widgetId);
                startCleanTask(widgetId);
            }
        } else if ("widget_uninstall".equals(action)) {
            cleanStatus.reset();
            widgetIds.clear();
            cancelFileClean();
        } else if ("file_cache_changed".equals(action)) {
            // Zeroing lastRecommendTime bypasses the 30 s throttle, so the changed cache size is
            // evaluated at once.
            cleanStatus.lastRecommendTime = 0;
            refreshRecommendStatus();
        }
    }

    /**
     * If the clean ended before the bind completed, the binding is released instead of registering
     * the callback, so no late result arrives.
     */
    private void onFileCleanConnected(IBinder binder) {
        try {
            if (CleanUtils.isDarkStyle(cleanStatus.status)) {
                spaceCleaner = SpaceCleaner.Stub.asInterface(binder);
                spaceCleaner.registerCallback(spaceCleanCallback);
            } else {
                try {
                    unbindService(fileCleanConnection);
                } catch (Exception e) {
                    LogUtils.debug(TAG, "unbindService e " + e.toString());
                }
            }
            LogUtils.debug(TAG, "onServiceConnected for file clean, status:"
                    + cleanStatus.status
                    + " mISpaceCleaner null:" + (spaceCleaner == null));
        } catch (Exception e) {
            LogUtils.error(TAG, "onServiceConnected RemoteException: " + e.getMessage());
        }
    }

    /**
     * Messages from bound clients carry a widget id in arg1; arg2 is only logged.
     */
    private void onRemoteStatusUpdate(Message message) {
        int widgetId = message.arg1;
        int motion = message.arg2;
        long now = System.currentTimeMillis();
        LogUtils.debug(TAG, "onRemoteActiveStatusUpdate, type:" + message.what
                + ", widgetId:" + widgetId
                + ", status:" + cleanStatus.status + ", motion:" + motion
                + ", period:" + (now - cleanStatus.lastInitTime));
        switch (message.what) {
            // Re-runs the throttled recommend check and makes sure the model singleton exists.
            case 1:
                refreshRecommendStatus();
                CleanSpeedModel.getInstance(this);
                break;
            case 2:
                // An inactive widget gets a toast when the clean finishes, and size polling stops
                // redrawing it. refreshRecommendStatus sets the flag back to true.
                cleanStatus.widgetActive = false;
                break;
            case 3:
                // Cancel marks the file half with type 2 and finishes at once, whatever state the
                // memory half is in.
                cleanStatus.fileFinishType = 2;
                cleanStatus.fileFinishTime = now;
                CleanVcodeReporter.getInstance(context);
                CleanVcodeReporter.reportCancelClean(cleanStatus);
                onCleanSpeedFinished();
                break;
            case 4:
                CleanSpeedModel.getInstance(this);
                // With a widget id, only that widget is refreshed, and the status bundle is resent
                // when a recommendation (status 2) is showing.
                if (widgetId > 0) {
                    CleanUtils.updateWidget(context, widgetId);
                    if (cleanStatus.status == 2) {
                        updateRemoteStatus(widgetId);
                    }
                } else if (now - cleanStatus.lastInitTime > 1000) {
                    // Without a widget id, a full re-init runs at most once per 1000 ms since
                    // lastInitTime. For example, two messages 400 ms apart re-init only once.
                    Set<Integer> normalWidgetIds = CleanWidgetProvider.getWidgetIds(false);
                    for (int appWidgetId : normalWidgetIds) {
                        CleanUtils.updateWidget(context, appWidgetId);
                        LogUtils.debug(TAG, "onRemoteActiveStatusUpdate, init appWidgetId "
                                + appWidgetId);
                    }
                    Set<Integer> lightWidgetIds = CleanWidgetProvider.getWidgetIds(true);
                    for (int lightWidgetId : lightWidgetIds) {
                        CleanUtils.updateWidget(context, lightWidgetId);
                        LogUtils.debug(TAG, "onRemoteActiveStatusUpdate, init light appWidgetId "
                                + lightWidgetId);
                    }
                    // When the provider knows no ids, they are rebuilt from AppWidgetManager.
                    if (normalWidgetIds.size() <= 0 && lightWidgetIds.size() <= 0) {
                        LogUtils.debug(TAG, "init widget as size are 0");
                        initWidgets();
                    }
                    // Zeroed so the recommend check after the re-init is not throttled.
                    cleanStatus.lastRecommendTime = 0;
                    cleanStatus.lastInitTime = now;
                    refreshRecommendStatus();
                }
                break;
        }
    }

    /**
     * Status 4 adds the file size cleaned so far, and status 5 adds both the file and memory
     * sizes. The layout and root id follow the widget's light flag in CleanWidgetProvider. A
     * failed update is only logged.
     */
    private void updateRemoteStatus(int appWidgetId) {
        LogUtils.debug(TAG, "updateRemoteStatus widgetId:" + appWidgetId
                + ", status:" + cleanStatus.status);
        Bundle data = new Bundle();
        data.putInt("status", cleanStatus.status);
        data.putInt("widget_id", appWidgetId);
        if (cleanStatus.status == 4) {
            data.putLong("space_clean", cleanStatus.fileCleanSize);
        } else if (cleanStatus.status == 5) {
            data.putLong("space_clean", cleanStatus.fileCleanSize);
            data.putLong("mem_clean", cleanStatus.memCleanSize);
        }
        boolean isLightStyle = CleanWidgetProvider.isLightWidget(appWidgetId);
        RemoteViews views = new RemoteViews(context.getPackageName(),
                isLightStyle ? R.layout.clean_widget_root_layout_light
                        : R.layout.clean_widget_root_layout);
        int rootId = isLightStyle ? R.id.widget_root_layout_light : R.id.widget_root_layout;
        try {
            views.setBundle(rootId, "updateCleanStatus", data);
            // A full update replaces the widget's stored views, so the tap is given again.
            views.setOnClickPendingIntent(rootId, CleanUtils.createClickIntent(context, appWidgetId));
            appWidgetManager.updateAppWidget(appWidgetId, views);
        } catch (Exception e) {
            LogUtils.debug(TAG, "updateAppWidget e " + e.toString());
        }
    }

    /**
     * The receiver is removed first, so later broadcasts are ignored. Memory finishes the whole
     * clean only after more than 2 s, with the file half done and status still 3; otherwise the
     * timers decide.
     */
    private void onMemoryCleanFinished(Intent intent) {
        unregisterMemoryClean();
        cleanStatus.memAfter = CleanUtils.getAvailMem(context);
        cleanStatus.memFinishTime = System.currentTimeMillis();
        cleanStatus.memFinishType = 1;
        cleanStatus.hasTaskRemoved = CleanUtils.getBooleanExtraSafe(intent, "HASTASKTOREMOVE");
        int curMemPercent = CleanUtils.getMemPercent(context);
        // The stored percent never drops below 60: a reading of 45 stores 60, and a reading of 72
        // stores 72.
        CleanSpeedPrefs.setMemPercent(context, Math.max(curMemPercent, 60));
        LogUtils.debug(TAG, "memory clean finished, curMemPercent:" + curMemPercent
                + " hasTaskRemoved:" + cleanStatus.hasTaskRemoved);
        if (cleanStatus.fileFinishType > 0 && cleanStatus.status == 3
                && cleanStatus.memFinishTime - cleanStatus.startTime > 2000) {
            LogUtils.debug(TAG, "file clean end in 4s, mem clean end in 2s ~ 8s");
            onCleanSpeedFinished();
        }
    }

    /**
     * Pass 0 reads normal widgets and pass 1 light widgets, records each id with its style and
     * redraws it. The name color is applied only when it isn't white. lastInitTime moves only when
     * a pass found ids.
     */
    private void initWidgets() {
        AppWidgetManager widgetManager = AppWidgetManager.getInstance(context);
        int pass = 0;
        while (pass < 2) {
            boolean isLightStyle = pass == 1;
            int[] widgetIdList = widgetManager
                    .getAppWidgetIds(isLightStyle ? lightWidgetComponent : cleanWidgetComponent);
            if (widgetIdList == null || widgetIdList.length <= 0) {
                LogUtils.debug(TAG, "no widget for light " + isLightStyle);
            } else {
                LogUtils.debug(TAG, "widget size:" + widgetIdList.length + " light:" + isLightStyle);
                String nameColor = CleanSpeedPrefs.getWidgetNameColor(context);
                for (int widgetId : widgetIdList) {
                    CleanWidgetProvider.putWidgetId(widgetId, isLightStyle);
                    CleanUtils.updateWidget(context, widgetId);
                    if (!"white".equals(nameColor)) {
                        CleanUtils.updateNameColor(context, widgetId, nameColor);
                    }
                    LogUtils.debug(TAG, "initService, appWidgetId " + widgetId + " index:" + pass);
                }
                cleanStatus.lastInitTime = System.currentTimeMillis();
            }
            pass++;
        }
        refreshRecommendStatus();
    }

    private void bindFileCleanService() {
        // A re-clean within 10 s of a finish whose file half ended normally skips binding and
        // marks the file half done now, so the timers treat it as complete.
        if (System.currentTimeMillis() - cleanStatus.lastFinishTime < 10000
                && cleanStatus.fileFinishType == 1) {
            LogUtils.debug(TAG, "re-clean in 10s and file clean already finished normal");
            cleanStatus.fileCleanStartTime = System.currentTimeMillis();
            cleanStatus.fileFinishTime = System.currentTimeMillis();
            return;
        }
        // Otherwise the finish type and stored cache size are cleared, and the cleaner is bound by
        // explicit package, naming this package as the caller.
        cleanStatus.fileFinishType = 0;
        CleanSpeedPrefs.setCacheSize(context, 0L);
        Intent intent = new Intent("com.iqoo.secure.service.SOFT_CACHE_CLEAN");
        intent.setPackage("com.iqoo.secure");
        intent.putExtra("key_bind_pkgname", getPackageName());
        boolean bind = false;
        try {
            bind = bindService(intent, fileCleanConnection, BIND_AUTO_CREATE);
        } catch (Exception e) {
            LogUtils.debug(TAG, "bind file clean service e " + e);
        }
        LogUtils.debug(TAG, "startFilesCleanTask, bindService:" + bind);
        // If binding failed or threw, the file half counts as done at once, so the timers wait
        // only for memory, up to the 8 s timeout.
        if (!bind) {
            cleanStatus.fileCleanStartTime = System.currentTimeMillis();
            cleanStatus.fileFinishTime = System.currentTimeMillis();
        }
    }

    /**
     * This check does not look at the status; onCleanSpeedFinished applies its own status guard.
     */
    private void checkCleanFinishedIn2s() {
        if (cleanStatus.fileFinishTime > 0 && cleanStatus.memFinishTime > 0) {
            LogUtils.debug(TAG, "mem clean and file clean finished in 2s");
            onCleanSpeedFinished();
        } else {
            handler.postDelayed(new Runnable() {
                public void run() {
                    CleanWidgetService.this.checkCleanFinishedIn4s();
                }
            }, 2000);
        }
    }

    /**
     * Fires 4 s after start. If file is done but memory is not, the clean waits until 8 s and then
     * forces memory with type 3 if status is still 3. If file is not done, status becomes 4, the
     * size so far is shown, and polling begins 2 s later.
     */
    private void checkCleanFinishedIn4s() {
        if (!CleanUtils.isDarkStyle(cleanStatus.status)) {
            return;
        }
        if (cleanStatus.fileFinishTime > 0 && cleanStatus.memFinishTime > 0) {
            LogUtils.debug(TAG, "mem clean and file clean finished in 4s");
            onCleanSpeedFinished();
            return;
        } else if (cleanStatus.fileFinishTime > 0) {
            LogUtils.debug(TAG, "file clean finished in 4s");
            handler.postDelayed(new Runnable() {
                public void run() {
                    LogUtils.debug(TAG, "mem clean timeout check in 8s, status:"
                            + cleanStatus.status);
                    if (cleanStatus.status == 3) {
                        cleanStatus.memFinishTime = System.currentTimeMillis();
                        cleanStatus.memFinishType = 3;
                        onCleanSpeedFinished();
                    }
                }
            }, 4000);
        } else {
            LogUtils.debug(TAG, "file clean animate begin at 4s");
            cleanStatus.fileCleanStartTime = System.currentTimeMillis();
            cleanStatus.status = 4;
            updateFileCleanSize();
            updateAllWidgets();
            handler.postDelayed(fileCleanSizeUpdater, 2000);
            CleanVcodeReporter.getInstance(context);
            CleanVcodeReporter.reportFileCleanStatus();
        }
    }

    /**
     * Keeps polling every 1000 ms until fileFinishTime is set by the callback or a disconnect,
     * then finishes. It redraws only when the widget is active and the size grew. At 25 s after
     * fileCleanStartTime it forces type 3. For example, polling that began 4 s after the tap times
     * out at the first poll about 29 s after the tap.
     */
    private void onFileCleanSizeUpdate() {
        if (cleanStatus.status != 4) {
            LogUtils.debug(TAG, "onFileCleanSizeUpdate return, status:" + cleanStatus.status);
            return;
        }
        long lastFileCleanSize = cleanStatus.fileCleanSize;
        updateFileCleanSize();
        if (System.currentTimeMillis() - cleanStatus.fileCleanStartTime < 25000) {
            if (cleanStatus.fileFinishTime <= 0) {
                if (cleanStatus.fileCleanSize > 0 && cleanStatus.widgetActive
                        && lastFileCleanSize < cleanStatus.fileCleanSize) {
                    updateAllWidgets();
                }
                handler.postDelayed(fileCleanSizeUpdater, 1000);
                return;
            }
        } else {
            LogUtils.debug(TAG, "onFileScanSizeUpdate timeout in 25s, finish clean");
            cleanStatus.fileFinishTime = System.currentTimeMillis();
            cleanStatus.fileFinishType = 3;
        }
        onCleanSpeedFinished();
    }

    private void onCleanSpeedFinished() {
        LogUtils.debug(TAG, "onCleanSpeedFinished, status:" + cleanStatus.status
                + " memFinishType:" + cleanStatus.memFinishType + " fileFinishType:"
                + cleanStatus.fileFinishType + cleanStatus.describe(context) + " fileSize:"
                + CleanUtils.formatSize(context, cleanStatus.fileCleanSize)
                + " costTimeMs:" + (System.currentTimeMillis() - cleanStatus.startTime));
        // Every end path ends here; the call returns unless isDarkStyle accepts the current
        // status.
        if (!CleanUtils.isDarkStyle(cleanStatus.status)) {
            return;
        }

        // A toast is shown when either half was forced with type 4 or the widget was marked
        // inactive.
        if (cleanStatus.fileFinishType == 4 || cleanStatus.memFinishType == 4 || !cleanStatus.widgetActive) {
            CleanUtils.showResultToast(context, cleanStatus);
        }
        cleanStatus.status = 5;
        cleanStatus.lastFinishTime = System.currentTimeMillis();
        cleanStatus.recommendType = 0;
        updateAllWidgets();
        cancelFileClean();
        // Memory timed out before the kill-apps broadcast came, so its receiver is still
        // registered and is removed here.
        if (cleanStatus.memFinishType == 3) {
            unregisterMemoryClean();
        }
        // The result stays shown for 2500 ms. Then widgets return to status 1 and widgetIds is
        // cleared so a tap starts a new clean. A clean started in between changes the status and
        // skips this.
        handler.postDelayed(new Runnable() {
            public void run() {
                if (cleanStatus.status == 5) {
                    cleanStatus.status = 1;
                    updateAllWidgets();
                    widgetIds.clear();
                }
            }
        }, 2500);
        CleanVcodeReporter.getInstance(context);
        CleanVcodeReporter.reportCleanFinished(cleanStatus);
    }

    /**
     * Evaluates at most once per 30 s, and only while isLightStyle accepts the status;
     * widgetActive is set even when throttled. For example, memory advised with a 3000000000-byte
     * cache gives type 3. The same cache without memory advice gives 2. Memory advised with
     * 1000000000 bytes gives 1.
     */
    private void refreshRecommendStatus() {
        int recommendType = 1;
        cleanStatus.widgetActive = true;
        if (System.currentTimeMillis() - cleanStatus.lastRecommendTime > 30000
                && CleanUtils.isLightStyle(cleanStatus.status)) {
            cleanStatus.recommendType = 0;
            boolean memRecommend = CleanUtils.shouldRecommendMemClean(context);
            long fileCacheSize = CleanSpeedPrefs.getCacheSize(context);
            LogUtils.debug(TAG, "memRecommend:" + memRecommend
                    + ", cacheSize:" + CleanUtils.formatSize(context, fileCacheSize));
            // Recommend a clean when memory cleaning is advised or the file cache exceeds 2 GB
            if (!memRecommend && fileCacheSize <= 2000000000) {
                if (cleanStatus.status == 2) {
                    cleanStatus.status = 1;
                    updateAllWidgets();
                }
            } else {
                cleanStatus.status = 2;
                if (memRecommend && fileCacheSize > 2000000000) {
                    recommendType = 3;
                } else if (!memRecommend) {
                    recommendType = 2;
                }
                cleanStatus.recommendType = recommendType;
                updateAllWidgets();
            }
            CleanVcodeReporter.getInstance(context);
            CleanVcodeReporter.reportWidgetActive(context, cleanStatus);
            cleanStatus.lastRecommendTime = System.currentTimeMillis();
        }
    }

    /**
     * Marking the file half finished with type 5 stops the timers from waiting for a result that
     * cannot arrive.
     */
    private void onFileCleanDisconnected() {
        LogUtils.info(TAG, "onServiceDisconnected disconnect");
        cleanStatus.fileFinishTime = System.currentTimeMillis();
        cleanStatus.fileFinishType = 5;
        spaceCleaner = null;
    }

    /**
     * Called from the process observer. After 2 s, any half still unfinished is forced with type
     * 4, so onCleanSpeedFinished shows a toast.
     */
    private void scheduleCleanFinish() {
        if (!CleanUtils.isDarkStyle(cleanStatus.status)) {
            return;
        }
        handler.postDelayed(new Runnable() {
            public void run() {
                if (cleanStatus.fileFinishType <= 0) {
                    cleanStatus.fileFinishType = 4;
                    cleanStatus.fileFinishTime = System.currentTimeMillis();
                }
                if (cleanStatus.memFinishType <= 0) {
                    cleanStatus.memFinishType = 4;
                    cleanStatus.memFinishTime = System.currentTimeMillis();
                }
                onCleanSpeedFinished();
            }
        }, 2000);
    }

    /**
     * In light-style statuses, every widget known to the provider gets the status, normal ones
     * first. Otherwise only the widgets in widgetIds that started the current clean are updated.
     */
    private void updateAllWidgets() {
        Iterator<Integer> it;
        if (CleanUtils.isLightStyle(cleanStatus.status)) {
            it = CleanWidgetProvider.getWidgetIds(false).iterator();
            while (it.hasNext()) {
                updateRemoteStatus(it.next());
            }
            it = CleanWidgetProvider.getWidgetIds(true).iterator();
            while (it.hasNext()) {
                updateRemoteStatus(it.next());
            }
            return;
        }
        it = widgetIds.iterator();
        while (it.hasNext()) {
            updateRemoteStatus(it.next());
        }
    }

    private void cancelFileClean() {
        if (spaceCleaner == null) {
            return;
        }
        LogUtils.debug(TAG, "cancelFileClean, status:" + cleanStatus.status
                + " finishType:" + cleanStatus.fileFinishType);
        try {
            spaceCleaner.unregisterCallback(spaceCleanCallback);
            // setLevel(0) is sent only when the file half didn't end normally (type 1).
            if (cleanStatus.fileFinishType != 1) {
                spaceCleaner.setLevel(0);
            }
            unbindService(fileCleanConnection);
        } catch (Exception e) {
            LogUtils.debug(TAG, "cancelFileClean e " + e.toString());
        }
        // Nulled even after an exception, so a repeated call returns early.
        spaceCleaner = null;
    }

    /**
     * With no cleaner bound, or when the query throws, fileCleanSize keeps its previous value.
     */
    private void updateFileCleanSize() {
        try {
            String data = "";
            if (spaceCleaner != null) {
                data = spaceCleaner.queryItem(0, null);
                cleanStatus.fileCleanSize = CleanUtils.parseCleanSize(data);
            }
            LogUtils.debug(TAG, "updateFileCleanSize data is " + data);
        } catch (Exception e) {
            LogUtils.debug(TAG, "updateFileCleanSize e " + e.toString());
        }
    }

    /**
     * The observer is registered only when AmNativeCompat returned a manager; it unregisters
     * itself on its first qualifying event.
     */
    private void registerCleanReceivers() {
        IntentFilter filter = new IntentFilter("bbk.intent.action.KILL_ALL_APPS_DONE");
        registerReceiver(killAppsReceiver, filter);
        LogUtils.debug(TAG, "registerProcessObserver ");
        try {
            if (processManager != null) {
                processManager.registerObserver(processObserver);
            }
        } catch (Exception e) {
            LogUtils.error(TAG, "registerProcessObserver e " + e.toString());
        }
    }

    /**
     * unregisterReceiver throws for a receiver that isn't registered, as after an earlier removal;
     * that exception is caught here.
     */
    private void unregisterMemoryClean() {
        try {
            unregisterReceiver(killAppsReceiver);
        } catch (Exception e) {
            LogUtils.debug(TAG, "unregisterMemoryClean e " + e.toString());
        }
    }

    private void unregisterProcessObserver() {
        try {
            if (processManager != null) {
                processManager.unregisterObserver(processObserver);
            }
        } catch (Exception e) {
            LogUtils.debug(TAG, "unregisterProcessObserver e " + e.toString());
        }
    }

    /**
     * Runs before onCreate, so context is still null here; the observer reads it only later,
     * inside its callback.
     */
    public CleanWidgetService() {
        messenger = new Messenger(handler);
        // One-shot: on the first change that brings activities to the foreground with the keyguard
        // unlocked, it unregisters itself and schedules the forced finish. It runs on a binder
        // thread, not on the handler.
        processObserver = new IProcessObserver.Stub() {
            public void onForegroundActivitiesChanged(int pid, int uid, boolean foregroundActivities) {
                LogUtils.debug(TAG, "onForegroundActivitiesChanged() pid = " + pid
                        + ", forActivities = " + foregroundActivities);
                if (foregroundActivities && !CleanUtils.isKeyguardLocked(context)) {
                    unregisterProcessObserver();
                    scheduleCleanFinish();
                }
            }

            public void onForegroundServicesChanged(int pid, int uid, int fgServiceTypes) {
            }

            public void onProcessDied(int pid, int uid) {
            }

            public void onProcessStarted(int pid, int processUid, int packageUid, String packageName,
                    String processName) {
            }
        };
    }

    public IBinder onBind(Intent intent) {
        LogUtils.debug(TAG, "onBind called");
        return messenger.getBinder();
    }

    public void onCreate() {
        super.onCreate();
        LogUtils.debug(TAG, "onCreate ");
        this.context = this;
        this.cleanStatus = new CleanResult();
        this.appWidgetManager = AppWidgetManager.getInstance(this);
        this.cleanWidgetComponent = new ComponentName(this, CleanWidgetProvider.class);
        this.lightWidgetComponent = new ComponentName(this, CleanWidgetLightProvider.class);
        this.processManager = AmNativeCompat.getActivityManager();
        // All fields above must be set first, because initWidgets uses context, cleanStatus and
        // both component names.
        initWidgets();
    }

    public void onDestroy() {
        super.onDestroy();
        LogUtils.debug(TAG, "onDestroy");
        // The cleaner binding is released only while a clean is running. The kill-apps receiver
        // and the process observer can outlast a clean, so they are always removed.
        if (CleanUtils.isDarkStyle(cleanStatus.status)) {
            cancelFileClean();
        }
        unregisterMemoryClean();
        unregisterProcessObserver();
    }

    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        handleCommand(intent);
        // The system may restart a sticky service with a null intent.
        return START_STICKY;
    }
}
