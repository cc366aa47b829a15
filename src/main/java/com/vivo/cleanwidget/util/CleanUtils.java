/*
 * Collects the widget's helpers: intent-extra readers that tolerate failures, memory figures from
 * ActivityManager, byte-size formatting, result toasts, RemoteViews updates with the click
 * PendingIntent, and reads of launcher-related system settings. shouldRecommendMemClean compares
 * the current used-memory share against a threshold derived from the baseline stored in
 * CleanSpeedPrefs. Clean sizes and memory deltas reach the user through formatSize inside
 * showResultToast.
 */
package com.vivo.cleanwidget.util;

import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.vivo.cleanwidget.CleanWidgetService;
import com.vivo.cleanwidget.model.CleanResult;
import com.vivo.cleanwidget.receiver.CleanWidgetProvider;
import com.vivo.widget.cleanspeed.R;

import org.json.JSONObject;

public class CleanUtils {

    /**
     * Returns 0 both when the extra is missing and when reading it throws, for example on a null
     * intent.
     */
    public static long getLongExtraSafe(Intent intent, String name) {
        try {
            return intent.getLongExtra(name, 0);
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Reads the clean_size field of a JSON object; empty input, malformed JSON or a missing field
     * yield 0. For {"clean_size":2500000} the result is 2500000, while 999999 becomes 0.
     */
    public static long parseCleanSize(String data) {
        long result = 0;
        if (!TextUtils.isEmpty(data)) {
            try {
                JSONObject object = new JSONObject(data);
                result = object.getLong("clean_size");
                //待清理垃圾小于1M，当做无效处理
                if (result < 1000000) {
                    result = 0;
                }
            } catch (Exception e) {
                LogUtils.error("CleanUtils", "clean size parse e " + e.toString());
            }
        }
        return result;
    }

    public static String formatSize(Context context, long size) {
        if (context == null) {
            return "";
        }

        int unitRes = R.string.kb_translate;
        // Units step by 1000, not 1024, and switch once the value passes 900. For example, 950000
        // bytes is 950 KB, which becomes 0.95 MB and prints "0.95".
        float value = size * 1.0f / 1000f;
        if (value > 900f) {
            unitRes = R.string.mb_translate;
            value /= 1000f;
        }
        if (value > 900f) {
            unitRes = R.string.gb_translate;
            value /= 1000f;
        }
        String format;
        // Keeps about three significant digits: 1.5 gives "1.50", 45.3 gives "45.3" and 512.4
        // gives "512".
        if (value < 10.0f) {
            format = "%.2f";
        } else if (value < 100.0f) {
            format = "%.1f";
        } else {
            format = "%.0f";
        }
        String result = String.format(format, value);

        // The number and the unit string are passed as the two format arguments of the
        // clean_size_desc resource.
        return context.getResources().getString(
            R.string.clean_size_desc, result, context.getString(unitRes));
    }

    /**
     * 请求清理后台应用，保留前台应用
     */
    public static void sendKillBgApps(Context context) {
        Intent intent = new Intent("com.android.KILL_BG_APPS_SERVICE");
        // Setting the package makes the intent explicit, which startService requires for service
        // intents on current Android versions.
        intent.setPackage("com.vivo.upslide");
        intent.putExtra("PKGNAME", context.getPackageName());
        intent.putExtra("RESERVE_FOREGOUND_APP", true);
        context.startService(intent);
    }

    /**
     * 更新单个widget的布局和点击事件
     */
    public static void updateWidget(Context context, int widgetId) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // The same light check picks both the layout and the root view that receives the tap. The
        // fresh RemoteViews carries only the click handler and is applied as a full update.
        boolean isLight = CleanWidgetProvider.isLightWidget(widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
            isLight ? R.layout.clean_widget_root_layout_light : R.layout.clean_widget_root_layout);
        int clickId = isLight ? R.id.widget_root_layout_light : R.id.widget_root_layout;
        PendingIntent pendingIntent = CleanUtils.createClickIntent(context, widgetId);
        remoteViews.setOnClickPendingIntent(clickId, pendingIntent);
        appWidgetManager.updateAppWidget(widgetId, remoteViews);
    }

    public static void updateNameColor(Context context, int widgetId, String color) {
        Bundle args = new Bundle();
        args.putString("color_whole", color);
        boolean isLight = CleanWidgetProvider.isLightWidget(widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(),
            isLight ? R.layout.clean_widget_root_layout_light : R.layout.clean_widget_root_layout);
        int clickId = isLight ? R.id.widget_root_layout_light : R.id.widget_root_layout;
        try {
            // Calls a method named updateNameColor on the root view with the bundle under
            // "color_whole"; the view in the layout must offer a remotable method of that name
            // taking a Bundle.
            remoteViews.setBundle(clickId, "updateNameColor", args);
            // A full update replaces the widget's stored views, so the tap is given again.
            remoteViews.setOnClickPendingIntent(clickId,
                    CleanUtils.createClickIntent(context, widgetId));
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        } catch (Exception e) {
            // Any failure is only logged, and the widget keeps its previous views.
            LogUtils.debug("CleanUtils", "updateNameColor e " + e.toString());
        }
    }

    /**
     * 清理之后，Toast提示内存和文件清理结果
     * 如果无内存清理或文件清理，直接显示已是最佳状态
     */
    public static void showResultToast(Context context, CleanResult result) {
        String text;
        long size = result.fileCleanSize;
        long mem = result.memCleanSize;
        // Only positive amounts count, so a negative memCleanSize from describe is treated as
        // nothing freed.
        if (size > 0 && mem > 0) {
            text = String.format(context.getString(R.string.clean_result_mem_file),
                CleanUtils.formatSize(context, mem), CleanUtils.formatSize(context, size));
        } else if (size > 0) {
            text = String.format(context.getString(R.string.clean_result_file),
                CleanUtils.formatSize(context, size));
        } else if (mem > 0) {
            text = String.format(context.getString(R.string.clean_result_mem),
                CleanUtils.formatSize(context, mem));
        } else {
            text = context.getString(R.string.clean_already_best_status);
        }
        // A failing toast is logged rather than thrown, so the caller's cleaning flow continues.
        try {
            LogUtils.debug("CleanUtils", "show toast:" + text);
            Toast.makeText(context, text, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            LogUtils.debug("CleanUtils", "show toast e " + e.toString());
        }
    }

    /**
     * whether is light widget
     */
    public static boolean isLightStyle(int style) {
        // Styles 1 and 2 are light and 3 and 4 are dark (isDarkStyle); any other value is neither.
        return style == 1 || style == 2;
    }

    /**
     * Get the available memory
     */
    public static long getAvailMem(Context context) {
        ActivityManager activityManager =
            (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(info);

        // The value is in bytes; CleanResult.describe subtracts memBefore from it.
        return info.availMem;
    }

    /**
     * Create a click Intent for widget
     */
    public static PendingIntent createClickIntent(Context context, int widgetId) {
        Intent intent = new Intent();
        intent.setClass(context, CleanWidgetService.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("service_action", "clean_start");
        intent.putExtra("widget_id", widgetId);
        // The identifier takes part in Intent.filterEquals, so widgets 3 and 7 get separate
        // PendingIntents even though all share request code 0. Without it, FLAG_UPDATE_CURRENT
        // would rewrite one shared intent with the last widget_id.
        intent.setIdentifier(String.valueOf(widgetId));
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static String getStringExtraSafe(Intent intent, String name) {
        try {
            // Returns null when the extra is absent but "" when reading throws, so callers see two
            // different empty results.
            return intent.getStringExtra(name);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * whether is dark widget
     */
    public static boolean isDarkStyle(int style) {
        return style == 3 || style == 4;
    }

    /**
     * Get the used memory percent
     */
    public static int getMemPercent(Context context) {
        ActivityManager activityManager = (ActivityManager)
            context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        long percent;
        try {
            activityManager.getMemoryInfo(info);
            long used = info.totalMem - info.availMem;
            // Integer arithmetic truncates: 8000 MB total with 2100 MB free gives 5900*100/8000 =
            // 73.
            percent = used * 100 / info.totalMem;
            LogUtils.debug("CleanUtils", "totalMem:" + CleanUtils.formatSize(context, info.totalMem)
                + ", availMem:" + CleanUtils.formatSize(context, info.availMem)
                + ", used percent:" + percent);
        } catch (Exception e) {
            LogUtils.debug("CleanUtils", "getCurrentMemPercent e " + e.toString());
            // Any failure, including a division by a zero totalMem, returns 60, matching the
            // default baseline in CleanSpeedPrefs.
            return 60;
        }
        return (int) percent;
    }

    public static int getIntExtraSafe(Intent intent, String name) {
        try {
            // A missing extra gives -1 but an exception gives 0, so 0 can also mean the read
            // failed.
            return intent.getIntExtra(name, -1);
        } catch (Exception e) {
            return 0;
        }
    }

    public static boolean shouldRecommendMemClean(Context context) {
        int curPercent = getMemPercent(context);
        int memPercent = CleanSpeedPrefs.getMemPercent(context);
        // The threshold sits 60% of the way from the stored baseline to 100. Baseline 60 gives 60
        // + 40*60/100 = 84.0 and baseline 90 gives 96.0, so a current 85% recommends cleaning only
        // in the first case.
        float recommend = memPercent + (100 - memPercent) * 60 / 100.0f;
        LogUtils.debug("CleanUtils", "memCleanRecommend, curPercent:" + curPercent
            + ", lastPercent:" + memPercent + ", recommend:" + recommend);
        return curPercent >= recommend;
    }

    public static boolean getBooleanExtraSafe(Intent intent, String name) {
        try {
            // Both a missing extra and a failed read default to true.
            return intent.getBooleanExtra(name, true);
        } catch (Exception e) {
            return true;
        }
    }

    public static boolean isKeyguardLocked(Context context) {
        try {
            KeyguardManager keyguard =
                (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return keyguard.isKeyguardLocked();
        } catch (Exception e) {
            // Any failure reads as unlocked.
            return false;
        }
    }

    public static boolean isDesktop57(Context context) {
        try {
            int type = Settings.Global.getInt(context.getContentResolver(),
                "current_desktop_layout", 1);
            // True only when the global current_desktop_layout setting equals 3; a missing setting
            // defaults to 1 and reads as false.
            return type == 3;
        } catch (Exception e) {
            LogUtils.debug("CleanUtils", "isDesktop57 e " + e);
            return false;
        }
    }

    /**
     * whether default desktop
     */
    public static boolean isDefaultDesktop(Context context) {
        try {
            int type = Settings.System.getInt(context.getContentResolver(),
                "current_desktop_type", 0);
            // Reads the same current_desktop_type setting as LauncherStateManager. A missing value
            // counts as the default desktop, while a read failure returns false.
            return type == 0;
        } catch (Exception e) {
            LogUtils.debug("CleanUtils", "isDefaultDesktop e " + e);
            return false;
        }
    }

    /**
     * get is small icon
     */
    public static boolean isSmallIcon(Context context) {
        try {
            int size = Settings.System.getInt(context.getContentResolver(),
                "deform_icons_size_explore", 1);
            // True only when deform_icons_size_explore is 0; a missing setting defaults to 1.
            return size == 0;
        } catch (Exception e) {
            LogUtils.debug("CleanUtils", "isSmallIcon e " + e);
            return false;
        }
    }
}
