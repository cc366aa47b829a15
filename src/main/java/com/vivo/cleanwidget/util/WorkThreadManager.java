/*
 * Runs posted tasks one at a time on a single background HandlerThread. The class starts that
 * thread at maximum priority when it is first loaded.
 */
package com.vivo.cleanwidget.util;

import android.os.Handler;
import android.os.HandlerThread;

public class WorkThreadManager {

    private static WorkThreadManager instance;
    private static final HandlerThread workThread = new HandlerThread("CommonWorkThreadForCleanSpeed");
    private static final Handler workHandler;

    static {
        workThread.setPriority(Thread.MAX_PRIORITY);
        workThread.start();
        workHandler = new Handler(workThread.getLooper());
    }

    private WorkThreadManager() {
    }

    /**
     * The wrapper holds no state; every instance shares the static handler.
     */
    public static WorkThreadManager getInstance() {
        if (instance == null) {
            instance = new WorkThreadManager();
        }
        return instance;
    }

    public boolean post(Runnable runnable) {
        return workHandler.post(runnable);
    }

    public void removeTask(Runnable runnable) {
        // Removes only queued posts of this same Runnable object; a task that is already running
        // is not stopped.
        workHandler.removeCallbacks(runnable);
    }
}
