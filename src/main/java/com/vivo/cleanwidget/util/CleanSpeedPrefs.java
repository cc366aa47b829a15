/*
 * Reads and writes the widget's persisted settings in the private "clean_speed" shared-preferences
 * file: a memory-percent baseline, a cache size, two update timestamps and the widget name color.
 * Each setter uses apply, so the value is visible in memory at once and reaches disk
 * asynchronously. Each getter supplies its own default when the key is absent.
 */
package com.vivo.cleanwidget.util;

import android.content.Context;

public class CleanSpeedPrefs {

    /**
     * Defaults to 60, the same value CleanUtils.getMemPercent returns when it cannot read memory
     * info.
     */
    public static int getMemPercent(Context context) {
        return context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).getInt("mem_percent", 60);
    }

    public static void setMemPercent(Context context, int percent) {
        // Only 61 to 99 are stored; anything else leaves the previous value in place. For example,
        // after setMemPercent(75), a call with 60 is ignored and 75 remains.
        if (percent > 60 && percent < 100) {
            context.getSharedPreferences("clean_speed",
                Context.MODE_PRIVATE).edit().putInt("mem_percent", percent)
                .apply();
        }
    }

    public static void setCacheSize(Context context, long cacheSize) {
        context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).edit().putLong("cache_size", cacheSize)
            .apply();
    }

    public static void setWidgetNameColor(Context context, String color) {
        context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).edit().putString("widget_name_color", color)
            .apply();
    }

    public static long getCacheSize(Context context) {
        return context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).getLong("cache_size", 0);
    }

    public static void setNormalUpdateTime(Context context, long time) {
        context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).edit().putLong("normal_update_time", time)
            .apply();
    }

    public static long getNormalUpdateTime(Context context) {
        return context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).getLong("normal_update_time", 0);
    }

    public static void setRecommUpdateTime(Context context, long time) {
        context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).edit().putLong("recomm_update_time", time)
            .apply();
    }

    public static long getRecommUpdateTime(Context context) {
        return context.getSharedPreferences("clean_speed",
            Context.MODE_PRIVATE).getLong("recomm_update_time", 0);
    }

    /**
     * Returns "white" until a color has been saved.
     */
    public static String getWidgetNameColor(Context context) {
        return context.getSharedPreferences("clean_speed", Context.MODE_PRIVATE).getString("widget_name_color", "white");
    }
}
