/*
 * Simulates the launcher and the rest of the system around the widget app under Robolectric. The
 * constructor fixes the clock, routes binds for the cache-clean intent to a SoftCacheCleaner
 * working on junkDir, and builds the one CleanWidgetService whose binder answers binds to it. User
 * and system actions, such as placing a widget, tapping or broadcasting, end by calling advance.
 * advance moves the main looper on in 50 ms steps and hands each started service intent to the
 * service that takes it. The reading methods turn widget views, toasts and the usage log into
 * strings, and reset clears the statics between tests.
 */
package com.vivo.cleanwidget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManagerNative;
import android.app.Application;
import android.app.IActivityManager;
import android.app.IProcessObserver;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.iqoo.secure.SoftCacheCleaner;
import com.vivo.cleanwidget.launcher.LauncherStateManager;
import com.vivo.cleanwidget.receiver.CleanWidgetLightProvider;
import com.vivo.cleanwidget.receiver.CleanWidgetProvider;
import com.vivo.cleanwidget.util.WorkThreadManager;
import com.vivo.cleanwidget.view.CleanWidgetRootLayout;
import com.vivo.upslide.KillBgAppsService;
import com.vivo.widget.cleanspeed.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the launcher's and the phone's other apps' part around the app under Robolectric: places
 * widgets through AppWidgetManager and shows their views in an Activity, hands started service
 * intents to the app's CleanWidgetService and to the stand-in apps in stubs/, and reports an app
 * coming to the front to the process observer the app registers. LauncherHost runs it step by
 * step; the tests call it directly.
 */
public class Launcher {
    /** 2026-12-15 10:00 UTC: the usage reports compare day numbers, so the clock needs a date. */
    static final long PRESENT = 1797328800000L;

    final Application app = RuntimeEnvironment.getApplication();
    final AppWidgetManager widgetManager = AppWidgetManager.getInstance(app);
    /**
     * Ids of the placed widgets in placement order. The index i taken by tap, cancel, show and
     * remove is a position in this list, so removing one shifts the later ones down.
     */
    final List<Integer> widgets = new ArrayList<>();
    /**
     * Root of the Activity's content, holding every placed widget's view so they are laid out,
     * shown and drawn together.
     */
    final LinearLayout desktop = new LinearLayout(app);
    /**
     * Folder under the app's cache dir that the file cleaner empties; tests count its files to see
     * what a clean deleted.
     */
    final File junkDir = new File(app.getCacheDir(), "junk");
    /**
     * The only service instance: started intents with a service_action go to its onStartCommand,
     * and binds to CleanWidgetService get its binder.
     */
    final ServiceController<CleanWidgetService> service;
    /**
     * Raised by advance when the app stops CleanWidgetService; only LauncherHost clears it, after
     * printing.
     */
    boolean serviceStopped;
    /**
     * Counts of the toasts and log lines already returned, so newToast and newEvents report only
     * what came after.
     */
    private int toastsSeen;
    private int eventsSeen;

    /** The system's activity manager, keeping the process observer that the app registers. */
    @Implements(ActivityManagerNative.class)
    public static class ShadowActivityManagerNative {
        /**
         * The last observer registered, or null before any registration and after an unregister;
         * openApp calls it.
         */
        static IProcessObserver observer;

        @Implementation
        protected static IActivityManager getDefault() {
            return (IActivityManager) Proxy.newProxyInstance(IActivityManager.class.getClassLoader(),
                    new Class<?>[]{IActivityManager.class}, (proxy, method, args) -> {
                        if (method.getName().equals("registerProcessObserver")) {
                            observer = (IProcessObserver) args[0];
                        } else if (method.getName().equals("unregisterProcessObserver")) {
                            observer = null;
                        }
                        return null;
                    });
        }
    }

    /**
     * The steps run in order: clock and looper settings come first, the cache-clean bind is
     * registered before the service exists, and the service's binder is registered only after
     * create has produced the service.
     */
    public Launcher() {
        SystemClock.setCurrentTimeMillis(PRESENT);
        // When paused, frame callbacks run only as the looper clock moves, so anything drawn frame
        // by frame follows advance.
        ShadowChoreographer.setPaused(true);
        // With this off, unbinding does not call the connection's onServiceDisconnected.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        junkDir.mkdirs();
        // Gives the activity manager one cached background process to list.
        ActivityManager.RunningAppProcessInfo music = new ActivityManager.RunningAppProcessInfo(
                "com.example.music", 2001, null);
        music.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class))
                .setProcesses(Arrays.asList(music));
        Activity activity = Robolectric.setupActivity(Activity.class);
        desktop.setBackgroundColor(Color.GRAY);
        activity.setContentView(desktop);
        // Binds for the cache-clean intent reach a SoftCacheCleaner over junkDir, so file cleans
        // delete the files that junk made.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.iqoo.secure.service.SOFT_CACHE_CLEAN").setPackage("com.iqoo.secure"),
                new ComponentName("com.iqoo.secure", SoftCacheCleaner.class.getName()),
                new SoftCacheCleaner(junkDir));
        service = Robolectric.buildService(CleanWidgetService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, CleanWidgetService.class), service.get().onBind(null));
    }

    /** Places a widget of the dark or light provider and shows its view. */
    void place(boolean light) {
        Class<? extends AppWidgetProvider> provider =
                light ? CleanWidgetLightProvider.class : CleanWidgetProvider.class;
        // ENABLED goes out only for a provider's first widget, and before that widget exists.
        if (widgetManager.getAppWidgetIds(new ComponentName(app, provider)).length == 0) {
            send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_ENABLED));
        }
        // createWidget inflates the given layout as the widget's view; the view joins the desktop
        // and 100 ms run so the provider's updates land.
        int id = shadowOf(widgetManager).createWidget(provider,
                light ? R.layout.clean_widget_root_layout_light : R.layout.clean_widget_root_layout);
        widgets.add(id);
        desktop.addView(shadowOf(widgetManager).getViewFor(id));
        advance(100);
    }

    /** Removes widget i, as the launcher does when the user drags it away. */
    void remove(int i) {
        // remove(int) removes by position and returns the id.
        int id = widgets.remove(i);
        // The provider is worked out while the app still knows the id.
        Class<? extends AppWidgetProvider> provider = CleanWidgetProvider.isLightWidget(id)
                ? CleanWidgetLightProvider.class : CleanWidgetProvider.class;
        // The view comes off before the shadow forgets the id, since widgetView looks the view up
        // there.
        desktop.removeView(widgetView(id));
        ((Map<?, ?>) ReflectionHelpers.getField(shadowOf(widgetManager), "widgetInfos")).remove(id);
        send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (widgetManager.getAppWidgetIds(new ComponentName(app, provider)).length == 0) {
            send(provider, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        }
        advance(100);
    }

    private void send(Class<? extends AppWidgetProvider> provider, Intent intent) {
        // Each broadcast goes straight to a new provider instance's onReceive, not through the
        // app's broadcast queue.
        ReflectionHelpers.callConstructor(provider).onReceive(app, intent.setClass(app, provider));
    }

    CleanWidgetRootLayout widgetView(int id) {
        return (CleanWidgetRootLayout) shadowOf(widgetManager).getViewFor(id);
    }

    View view(int i, int viewId) {
        return widgetView(widgets.get(i)).findViewById(viewId);
    }

    /** The launcher's page with the widgets shows (true) or goes (false). */
    void active(boolean active) {
        // Every placed widget gets the call, then 100 ms run.
        for (int id : widgets) {
            if (active) {
                widgetView(id).onActive(0, 0);
            } else {
                widgetView(id).onInactive(0);
            }
        }
        advance(100);
    }

    void tap(int i) {
        widgetView(widgets.get(i)).performClick();
        advance(100);
    }

    void cancel(int i) {
        // The click happens only while the button shows. The 300 ms run either way, and the cancel
        // test reads the ended clean right after.
        if (view(i, R.id.btn_clean_cancel).isShown()) {
            view(i, R.id.btn_clean_cancel).performClick();
        }
        advance(300);
    }

    /** The launcher tells the widgets the colour their names should take. */
    void color(String color) {
        // Goes out as an ordinary broadcast, so the app's receiver sees it during the following
        // advance.
        app.sendBroadcast(new Intent("com.widget.color.changed").putExtra("color_whole", color));
        advance(100);
    }

    /** The security app tells the size of the junk-file cache. */
    void cache(long size) {
        // Reaches the app's registered receiver for the cache size, as the security app's
        // broadcast would.
        app.sendBroadcast(new Intent("com.iqoo.secure.clean.action.SOFT_CACHE_SIZE")
                .putExtra("soft_cache_size", size));
        advance(100);
    }

    /** The device's free and total memory, in MB. */
    void memory(long availMb, long totalMb) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        // MB are taken as 1000 × 1000 bytes, so memory(3000, 8000) reports 3,000,000,000 free of
        // 8,000,000,000 bytes. Nothing advances, so the app sees the values at its next read.
        info.availMem = availMb * 1000 * 1000;
        info.totalMem = totalMb * 1000 * 1000;
        shadowOf((ActivityManager) app.getSystemService(ActivityManager.class)).setMemoryInfo(info);
    }

    /** Puts count junk files of the given size where the file cleaner stand-in cleans. */
    void junk(int count, long bytes) throws Exception {
        for (int n = 0; n < count; n++) {
            // setLength sizes each temp file without writing to it; a count of 0 makes no files.
            try (RandomAccessFile file = new RandomAccessFile(File.createTempFile("junk", ".tmp", junkDir), "rw")) {
                file.setLength(bytes);
            }
        }
    }

    /** An activity of another app comes to the front while the device is unlocked. */
    void openApp() throws Exception {
        // With no observer registered, no one is told, but 100 ms still pass.
        if (ShadowActivityManagerNative.observer != null) {
            ShadowActivityManagerNative.observer.onForegroundActivitiesChanged(4321, 10099, true);
        }
        advance(100);
    }

    void setting(String name, int value) {
        // current_desktop_layout goes to global settings and any other name to system settings.
        // Nothing advances here, so callers advance to deliver the change.
        if (name.equals("current_desktop_layout")) {
            Settings.Global.putInt(app.getContentResolver(), name, value);
        } else {
            Settings.System.putInt(app.getContentResolver(), name, value);
        }
    }

    /**
     * Lets ms pass in small steps, handing each started service intent on as the system would,
     * then waits for the app's worker thread.
     */
    void advance(long ms) {
        // Steps of 50 ms: advance(120) idles 50, 50 and then 20, and advance(0) skips the loop.
        for (long left = ms; left > 0; left -= 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, left)));
            Intent intent;
            // After each step the started intents go out. The kill-background-apps action goes to
            // a new KillBgAppsService, intents with service_action go to the one
            // CleanWidgetService, and others are dropped.
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                if ("com.android.KILL_BG_APPS_SERVICE".equals(intent.getAction())) {
                    Robolectric.buildService(KillBgAppsService.class, intent).create().startCommand(0, 1);
                } else if (intent.hasExtra("service_action")) {
                    service.get().onStartCommand(intent, 0, 1);
                }
            }
            // A stop of CleanWidgetService destroys the controller's instance and raises
            // serviceStopped; stops of other services are ignored.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                if (CleanWidgetService.class.getName().equals(intent.getComponent().getClassName())) {
                    service.destroy();
                    serviceStopped = true;
                }
            }
        }
        // The latch counts down when the worker thread runs the posted task, so waiting for it
        // gives the work queued there before it its turn. The wait gives up after five seconds
        // without failing. The final idle then runs whatever the worker posted back to the main
        // looper.
        CountDownLatch idle = new CountDownLatch(1);
        WorkThreadManager.getInstance().post(idle::countDown);
        try {
            idle.await(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** What widget i shows: its visible texts, its icon, the cancel button and the name colour. */
    String show(int i) {
        // The line reads like "widget 1 dark: [Cleaning memory] normal name:white".
        int id = widgets.get(i);
        StringBuilder line = new StringBuilder("widget " + id
                + (CleanWidgetProvider.isLightWidget(id) ? " light:" : " dark:"));
        for (int text : new int[]{R.id.tv_init_status, R.id.tv_mem_title, R.id.tv_mem_des,
                R.id.tv_space_title, R.id.tv_space_des}) {
            View view = view(i, text);
            // Texts that are hidden or faded to zero alpha are left out.
            if (view.isShown() && view.getAlpha() > 0) {
                line.append(" [").append(((TextView) view).getText()).append(']');
            }
        }
        // "lightning" when the recommendation icon shows, else "normal".
        line.append(view(i, R.id.iv_lightning).isShown() ? " lightning" : " normal");
        if (view(i, R.id.btn_clean_cancel).isShown()) {
            line.append(" cancel");
        }
        TextView name = (TextView) view(i, R.id.tv_widget_name);
        if (name.isShown()) {
            // Only exactly Color.BLACK reads as black and any other colour reads white; a hidden
            // name adds nothing.
            line.append(name.getCurrentTextColor() == Color.BLACK ? " name:black" : " name:white");
        }
        return line.toString();
    }

    /** The toast shown since the last call, or null. */
    String newToast() {
        int shown = ShadowToast.shownToastCount();
        // Only the latest toast's text comes back, so two toasts between calls yield just the
        // second; if none was shown, null.
        String toast = shown > toastsSeen ? ShadowToast.getTextOfLatestToast() : null;
        toastsSeen = shown;
        return toast;
    }

    /** The usage events sent since the last call, as the EventTransferProxy stand-in logged them. */
    List<String> newEvents() {
        List<String> events = new ArrayList<>();
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("EventTransferProxy");
        // eventsSeen marks how many log lines were already returned. A new Launcher starts at
        // zero, so its first call returns every event of the test so far.
        for (ShadowLog.LogItem item : logs.subList(eventsSeen, logs.size())) {
            events.add(item.msg);
        }
        eventsSeen = logs.size();
        return events;
    }

    /** Drops the app's process-wide state, as a new process would start without it. */
    static void reset() {
        // These statics outlive a test in the same process, so widgets or an observer left behind
        // would leak into the next test.
        CleanSpeedModel.instance = null;
        LauncherStateManager.instance = null;
        CleanWidgetProvider.getWidgetIds(false).clear();
        CleanWidgetProvider.getWidgetIds(true).clear();
        CleanWidgetService.getWidgetIds().clear();
        ReflectionHelpers.setStaticField(CleanWidgetRootLayout.class, "sBlackName", false);
        ShadowActivityManagerNative.observer = null;
    }
}
