/*
 * Stand-in for the phone's security app's file cleaner, which the app binds with the action
 * com.iqoo.secure.service.SOFT_CACHE_CLEAN. Once a callback is registered it deletes the junk files
 * in its folder, one a second, answers queryItem with the bytes deleted so far and calls the
 * callbacks back with the total when the folder is empty. setLevel(0) stops it.
 */
package com.iqoo.secure;

import android.os.Handler;
import android.os.Looper;
import android.os.RemoteException;

import com.cleaner.service.aidl.Callback;
import com.cleaner.service.aidl.SpaceCleaner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SoftCacheCleaner extends SpaceCleaner.Stub {
    private final File junkDir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<Callback> callbacks = new ArrayList<>();
    private long cleanSize;

    private final Runnable deleteNext = new Runnable() {
        public void run() {
            File[] files = junkDir.listFiles();
            if (files != null && files.length > 0) {
                long size = files[0].length();
                if (files[0].delete()) {
                    cleanSize += size;
                }
            }
            if (files != null && files.length > 1) {
                handler.postDelayed(this, 1000);
                return;
            }
            for (Callback callback : new ArrayList<>(callbacks)) {
                try {
                    callback.onResult(0, queryItem(0, null));
                } catch (RemoteException e) {
                    callbacks.remove(callback);
                }
            }
        }
    };

    public SoftCacheCleaner(File junkDir) {
        this.junkDir = junkDir;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
        cleanSize = 0;
        handler.removeCallbacks(deleteNext);
        handler.postDelayed(deleteNext, 1000);
    }

    public void unregisterCallback(Callback callback) {
        callbacks.remove(callback);
    }

    public void setLevel(int level) {
        if (level == 0) {
            handler.removeCallbacks(deleteNext);
        }
    }

    public String queryItem(int type, String data) {
        return "{\"clean_size\": " + cleanSize + "}";
    }
}
