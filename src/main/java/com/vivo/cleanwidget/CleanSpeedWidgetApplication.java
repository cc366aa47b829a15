/*
 * Creates the CleanSpeedModel singleton with the application context at process start, so the
 * launcher observer is registered before widgets or the service use the model.
 */
package com.vivo.cleanwidget;

import android.app.Application;
import android.content.Context;

import com.vivo.cleanwidget.util.LogUtils;

public class CleanSpeedWidgetApplication extends Application {
    private static final String TAG = "CleanSpeedWidgetApplication";
    private static Context appContext;

    @Override
    public void onCreate() {
        super.onCreate();
        LogUtils.debug(TAG, "onCreate");
        appContext = getApplicationContext();
        CleanSpeedModel.getInstance(appContext);
    }
}
