/*
 * Stand-in for the phone's background-app killer, which the app starts with the action
 * com.android.KILL_BG_APPS_SERVICE: it kills the background processes it sees, other than
 * PKGNAME's, then broadcasts bbk.intent.action.KILL_ALL_APPS_DONE, HASTASKTOREMOVE telling whether
 * it removed any.
 */
package com.vivo.upslide;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class KillBgAppsService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        String keep = intent.getStringExtra("PKGNAME");
        boolean removed = false;
        for (RunningAppProcessInfo process : activityManager.getRunningAppProcesses()) {
            if (process.importance >= RunningAppProcessInfo.IMPORTANCE_SERVICE
                    && !process.processName.equals(keep)) {
                activityManager.killBackgroundProcesses(process.processName);
                removed = true;
            }
        }
        sendBroadcast(new Intent("bbk.intent.action.KILL_ALL_APPS_DONE")
                .putExtra("HASTASKTOREMOVE", removed));
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
