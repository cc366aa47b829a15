/*
 * Handles widget lifecycle callbacks for both the dark and light cleanup widgets, tracking their
 * ids in two static sets that other code reads through getWidgetIds and isLightWidget. onUpdate
 * records and redraws each id and may report an add. onDeleted drops ids, reports a delete and
 * asks CleanWidgetService to uninstall when the service's last tracked id goes. onDisabled stops
 * the service and clears CleanSpeedModel data, and a color broadcast recolors every known widget
 * name and saves the color.
 */
package com.vivo.cleanwidget.receiver;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.vivo.cleanwidget.CleanSpeedModel;
import com.vivo.cleanwidget.CleanWidgetService;
import com.vivo.cleanwidget.util.CleanSpeedPrefs;
import com.vivo.cleanwidget.util.CleanUtils;
import com.vivo.cleanwidget.util.CleanVcodeReporter;
import com.vivo.cleanwidget.util.LogUtils;
import com.vivo.cleanwidget.util.WidgetIdUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * 清理加速小部件，浅色模式和深色模式共用一个Receiver
 */
public class CleanWidgetProvider extends AppWidgetProvider {
    /**
     * Static so the light subclass and this class share them across receiver instances; ids are
     * added by onUpdate and putWidgetId and removed by onDeleted.
     */
    private static Set<Integer> normalWidgetIds = new HashSet<>();
    private static Set<Integer> lightWidgetIds = new HashSet<>();

    public static Set<Integer> getWidgetIds(boolean isLight) {
        return isLight ? lightWidgetIds : normalWidgetIds;
    }

    public static void putWidgetId(int id, boolean isLight) {
        Set<Integer> widgetIds = isLight ? lightWidgetIds : normalWidgetIds;
        widgetIds.add(id);
    }

    /**
     * Chooses which set addWidgetId and removeWidgetId touch; the light subclass sets it to true
     * before every delegated callback, and it stays false for this class.
     */
    public boolean isLightProvider = false;

    public static boolean isLightWidget(int appWidgetId) {
        return lightWidgetIds.contains(appWidgetId);
    }

    private void addWidgetId(int appWidgetId) {
        Set<Integer> widgetIds = isLightProvider ? lightWidgetIds : normalWidgetIds;
        widgetIds.add(appWidgetId);
    }

    private void removeWidgetId(int appWidgetId) {
        Set<Integer> widgetIds = isLightProvider ? lightWidgetIds : normalWidgetIds;
        widgetIds.remove(appWidgetId);
    }

    /**
     * An add is reported only from onUpdate and only when WidgetIdUtils says the ids differ from
     * those saved under this class name, and a delete from every onDeleted. The manager's current
     * id list is then saved so the next onUpdate compares against it, keyed by
     * getClass().getName() so each subclass has separate data.
     */
    private void reportVCode(Context context, int[] appWidgetIds, String from) {
        LogUtils.debug("CleanWidgetProvider", "doVCode from = " + from + ", appWidgetIds.length = " + appWidgetIds.length);
        if (context != null && appWidgetIds.length > 0 && !TextUtils.isEmpty(from)) {
            final String providerClassName = getClass().getName();
            if (TextUtils.equals("onUpdate", from)) {
                if (WidgetIdUtils.isWidgetIdsChanged(context, providerClassName, appWidgetIds)) {
                    CleanVcodeReporter.getInstance(context).reportAddWidget(providerClassName);
                }
            } else if (TextUtils.equals("onDeleted", from)) {
                CleanVcodeReporter.getInstance(context).reportDeleteWidget(providerClassName);
            }
            WidgetIdUtils.saveWidgetIds(context, providerClassName,
                    AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, providerClassName)));
        } else {
            LogUtils.debug("CleanWidgetProvider", "context == null || appWidgetIds.length <= 0 || TextUtils.isEmpty(from), so return!");
        }
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        LogUtils.debug("CleanWidgetProvider", "onDeleted");
        reportVCode(context, appWidgetIds, "onDeleted");
        final HashSet<Integer> ids = CleanWidgetService.getWidgetIds();
        for (int appWidgetId : appWidgetIds) {
            removeWidgetId(appWidgetId);

            // The uninstall action fires only when this id is the single id left in the service's
            // set, which shrinks as the loop runs: deleting {3, 7} from {3, 7} skips 3 at size 2,
            // removes it, then fires on 7.
            if (ids.contains(appWidgetId) && ids.size() == 1) {
                final Intent service = new Intent(context, CleanWidgetService.class);
                service.setPackage(context.getPackageName());
                service.putExtra("service_action", "widget_uninstall");
                context.startService(service);
            }

            if (ids.contains(appWidgetId)) {
                ids.remove(appWidgetId);
            }
        }
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        LogUtils.debug("CleanWidgetProvider", "onDisabled");
        try {
            final Intent service = new Intent(context, CleanWidgetService.class);
            context.stopService(service);
        } catch (Exception e) {
            LogUtils.debug("CleanWidgetProvider", "onDisabled exception " + e.toString());
        }

        // Runs after the stop attempt even when stopping threw, so model data is cleared once the
        // last widget of this provider is gone.
        CleanSpeedModel.getInstance(context).clearAllData();

        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        LogUtils.debug("CleanWidgetProvider", "onEnabled");
        CleanSpeedModel.getInstance(context);
        super.onEnabled(context);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null == intent ? "" : intent.getAction();
        LogUtils.debug("CleanWidgetProvider", "onReceive " + action);
        // The superclass dispatch runs first, so standard widget broadcasts reach onUpdate and the
        // other callbacks before the color branch.
        super.onReceive(context, intent);
        if ("com.widget.color.changed".equals(action)) {
            String whole = CleanUtils.getStringExtraSafe(intent, "color_whole");
            LogUtils.debug("CleanWidgetProvider", "widget name color " + whole);

            // A missing or empty color changes nothing; otherwise both sets are walked, so light
            // and dark widgets receive the same color.
            if (!TextUtils.isEmpty(whole)) {
                for (int appWidgetId : lightWidgetIds) {
                    CleanUtils.updateNameColor(context, appWidgetId, whole);
                }
                for (int appWidgetId : normalWidgetIds) {
                    CleanUtils.updateNameColor(context, appWidgetId, whole);
                }
                CleanSpeedPrefs.setWidgetNameColor(context, whole);
            }
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        reportVCode(context, appWidgetIds, "onUpdate");
        super.onUpdate(context, appWidgetManager, appWidgetIds);

        for (int appWidgetId : appWidgetIds) {
            LogUtils.debug("CleanWidgetProvider", "receive onUpdate, appWidgetId " + appWidgetId);
            addWidgetId(appWidgetId);
            CleanUtils.updateWidget(context, appWidgetId);
        }
    }
}
