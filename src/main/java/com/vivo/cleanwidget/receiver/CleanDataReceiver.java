/*
 * Listens for a broadcast carrying a software cache size and stores it through CleanSpeedPrefs
 * when it differs from the stored value, then starts CleanWidgetService with the
 * "file_cache_changed" action so the widget can react. A null intent, any other action or an
 * unchanged size causes no write and no service start.
 */
package com.vivo.cleanwidget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.vivo.cleanwidget.CleanWidgetService;
import com.vivo.cleanwidget.util.CleanSpeedPrefs;
import com.vivo.cleanwidget.util.CleanUtils;
import com.vivo.cleanwidget.util.LogUtils;

public class CleanDataReceiver extends BroadcastReceiver {

    private void notifyCacheChanged(Context context) {
        // Failures to start the service are caught and only logged, so the receiver never throws;
        // the new size has already been saved by then.
        try {
            final Intent service = new Intent(context, CleanWidgetService.class);
            service.putExtra("service_action", "file_cache_changed");
            context.startService(service);
        } catch (Exception e) {
            LogUtils.debug("CleanDataReceiver", "notifyChange e " + e.toString());
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (null == intent) return;
        String action = intent.getAction();

        LogUtils.debug("CleanDataReceiver", "onReceive action:" + action);

        if ("com.iqoo.secure.clean.action.SOFT_CACHE_SIZE".equals(action)) {
            long cacheSize = CleanUtils.getLongExtraSafe(intent, "soft_cache_size");

            // An exact comparison with the stored size suppresses repeated notifications when the
            // size has not changed.
            boolean sameAsLast = (cacheSize == CleanSpeedPrefs.getCacheSize(context));
            LogUtils.debug("CleanDataReceiver", "onReceive cache size is " +
                    CleanUtils.formatSize(context, cacheSize) + " sameAsLast:" + sameAsLast);

            if (!sameAsLast) {
                CleanSpeedPrefs.setCacheSize(context, cacheSize);
                notifyCacheChanged(context);
            }
        }
    }

}
