/*
 * Serializes objects to JSON with Gson, leaving HTML characters unescaped, and returns an empty
 * string when serialization throws.
 */
package com.vivo.cleanwidget.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class JsonUtils {
    private static final Gson gson = new GsonBuilder().disableHtmlEscaping().create();

    public static String toJson(Object object) {
        String data = "";
        try {
            data = gson.toJson(object);
        } catch (Exception e) {}
        return data;
    }
}
