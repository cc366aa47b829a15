/*
 * Tracks which app widget IDs a provider has already seen by storing them as a JSON array in a
 * global setting keyed by the provider's class name. isWidgetIdsChanged compares a current ID
 * array against the stored list, and saveWidgetIds overwrites that list. A check made after saving
 * therefore compares against the new list. parseIdList turns the stored JSON text back into
 * integers.
 */
package com.vivo.cleanwidget.util;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class WidgetIdUtils {

    public static List<Integer> parseIdList(String jsonString) {
        // Stays null when the text is not a JSON array; if an element fails to convert partway
        // through, the integers read before it are returned.
        List<Integer> resultList = null;
        try {
            JSONArray jsonArray = new JSONArray(jsonString);
            resultList = new ArrayList<>();
            for (int i = 0; i < jsonArray.length(); i++) {
                resultList.add(jsonArray.getInt(i));
            }
        } catch (Exception e) {
            LogUtils.debug("CommonUtils", "getList Exception : " + e.getMessage());
        }
        return resultList;
    }

    /**
     * 判断当前获取到的widgetId中是否有之前未保存过的
     */
    public static boolean isWidgetIdsChanged(Context context, String providerClassName, int[] appWidgetIds) {
        // A null context, an empty class name or an empty ID array all return false, meaning no
        // change.
        if (context == null) {
            LogUtils.debug("CommonUtils", "saveWidgetIds return, context is null");
            return false;
        }
        if (TextUtils.isEmpty(providerClassName)) {
            LogUtils.debug("CommonUtils", "saveWidgetIds return, providerClassName is null");
            return false;
        }
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            LogUtils.debug("CommonUtils", "saveWidgetIds return, appWidgetIds is null");
            return false;
        }

        LogUtils.debug("CommonUtils", "providerClassName = " + providerClassName);
        LogUtils.debug("CommonUtils", "appWidgetIds : ");
        for (int id : appWidgetIds) {
            LogUtils.debug("CommonUtils", "" + id);
        }

        //查询老的widgetId
        String oldWidgetIdsJsonString = Settings.Global.getString(context.getContentResolver(), providerClassName);
        LogUtils.debug("CommonUtils", "oldWidgetIdsJsonString = " + oldWidgetIdsJsonString);

        // With no stored list, every current ID counts as new.
        if (TextUtils.isEmpty(oldWidgetIdsJsonString)) {
            //老的不存在，则代表没见过，有变化
            return true;
        } else {
            //老的widgetId解析
            List<Integer> oldAppWidgetIds = parseIdList(oldWidgetIdsJsonString);
            LogUtils.debug("CommonUtils", "oldAppWidgetIds : " + oldAppWidgetIds.toString());
            //判断有没有新的widgetId
            for (int id : appWidgetIds) {
                if (!oldAppWidgetIds.contains(id)) {
                    LogUtils.debug("CommonUtils", "is add new widget, return true");
                    return true;
                }
            }
            return false;
        }

    }

    public static void saveWidgetIds(Context context, String providerClassName, int[] appWidgetIds) {
        if (context == null) {
            LogUtils.debug("CommonUtils", "saveWidgetIds return, context is null");
            return;
        }
        if (TextUtils.isEmpty(providerClassName)) {
            LogUtils.debug("CommonUtils", "saveWidgetIds return, providerClassName is null");
            return;
        }
        if (appWidgetIds == null || appWidgetIds.length <= 0) {
            LogUtils.debug("CommonUtils", "saveWidgetIds return, appWidgetIds is null");
            return;
        }

        // Gson writes an int array as a JSON array such as [3,5], the form parseIdList reads back.
        String jsonString = JsonUtils.toJson(appWidgetIds);
        LogUtils.debug("CommonUtils", "saveWidgetIds jsonString = " + jsonString + ", providerClassName = " + providerClassName);
        // Replaces the whole stored list, so IDs absent from appWidgetIds are forgotten.
        Settings.Global.putString(context.getContentResolver(), providerClassName, jsonString);
    }
}
