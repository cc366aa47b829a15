package com.vivo.cleanwidget.model;

import android.content.Context;

import com.vivo.cleanwidget.util.CleanUtils;

/**
 * Mutable state for one cleaning run. reset restores most fields but leaves finished, duration,
 * scanSize, scanCount, errorCode and endTime as they were.
 */
public class CleanResult {
    public boolean finished;

    public int cleanMode = 1;

    public long duration;

    public long scanSize;
    public int scanCount;

    public int taskCount;
    public boolean removedTask = true;
    public long cacheAfter;
    public long cacheBefore;
    public long pendingSize;
    public long startAvailMem;

    public long memFreed;
    public long cacheFreed;
    public long cleanedMem;
    public long cleanedFileSize;
    public int errorCode;
    public int processCount;
    public long endTime;

    /**
     * Return the message describing the result; also updates cleanedMem when tasks were removed
     */
    public String describe(Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append(" startAvailMem:");
        sb.append(CleanUtils.formatSize(context, startAvailMem));
        sb.append(", removedTask:");
        sb.append(removedTask);
        if (removedTask) {
            // Can be negative when free memory dropped during the run: 800 MB at start and 750 MB
            // now gives -50 MB.
            cleanedMem = CleanUtils.getAvailMem(context) - startAvailMem;
            sb.append(", cleanMem:");
            sb.append(CleanUtils.formatSize(context, cleanedMem));
        }

        return sb.toString();
    }

    /**
     * reset the clean state values to the default
     */
    public void reset() {
        taskCount = 0;
        cleanMode = 1;
        removedTask = true;
        cacheAfter = 0;
        cacheBefore = 0;
        pendingSize = 0;
        startAvailMem = 0;
        memFreed = 0;
        cacheFreed = 0;
        cleanedMem = 0;
        cleanedFileSize = 0;
        processCount = 0;
    }
}
