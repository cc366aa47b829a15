/*
 * Light-mode variant of the cleanup widget provider: each callback sets isLightProvider to true
 * before delegating to CleanWidgetProvider, so the shared parent code adds and removes widget ids
 * in the light set instead of the normal one.
 */
package com.vivo.cleanwidget.receiver;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;

/**
 * 浅色模式widget
 */
public class CleanWidgetLightProvider extends CleanWidgetProvider {

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        this.isLightProvider = true;
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        this.isLightProvider = true;
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        this.isLightProvider = true;
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }
}
