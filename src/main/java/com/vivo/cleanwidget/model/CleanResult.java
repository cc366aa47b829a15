package com.vivo.cleanwidget.model;

import android.content.Context;

import com.vivo.cleanwidget.util.CleanUtils;

/**
 * Mutable state for one cleaning run. reset restores most fields but leaves widgetActive,
 * lastRecommendTime, lastInitTime, fileFinishType, recommendType and lastFinishTime as they were.
 */
public class CleanResult {
    public boolean widgetActive;

    public int status = 1;

    public long lastRecommendTime;

    public long lastInitTime;
    public int fileFinishType;

    public int memFinishType;
    public boolean hasTaskRemoved = true;
    public long memFinishTime;
    public long startTime;
    public long memAfter;
    public long memBefore;

    public long fileFinishTime;
    public long fileCleanStartTime;
    public long memCleanSize;
    public long fileCleanSize;
    public int recommendType;
    public int widgetId;
    public long lastFinishTime;

    /**
     * Return the message describing the result; also updates memCleanSize when tasks were removed
     */
    public String describe(Context context) {
        StringBuilder sb = new StringBuilder();

        sb.append(" memBefore:");
        sb.append(CleanUtils.formatSize(context, memBefore));
        sb.append(", hasTaskRemoved:");
        sb.append(hasTaskRemoved);
        if (hasTaskRemoved) {
            // Can be negative when free memory dropped during the run: 800 MB at start and 750 MB
            // now gives -50 MB.
            memCleanSize = CleanUtils.getAvailMem(context) - memBefore;
            sb.append(", cleanMem:");
            sb.append(CleanUtils.formatSize(context, memCleanSize));
        }

        return sb.toString();
    }

    /**
     * reset the clean state values to the default
     */
    public void reset() {
        memFinishType = 0;
        status = 1;
        hasTaskRemoved = true;
        memFinishTime = 0;
        startTime = 0;
        memAfter = 0;
        memBefore = 0;
        fileFinishTime = 0;
        fileCleanStartTime = 0;
        memCleanSize = 0;
        fileCleanSize = 0;
        widgetId = 0;
    }
}
