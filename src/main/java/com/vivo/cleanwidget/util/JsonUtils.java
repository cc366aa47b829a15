package com.vivo.cleanwidget.util;

public class JsonUtils {
    private static final com.a.a.f gson = new com.a.a.g().a().b();

    /**
     * Any exception during serialization is swallowed and yields an empty string.
     */
    public static String toJson(Object object) {
        String data = "";
        try {
            data = gson.a(object);
        } catch (Exception e) {}
        return data;
    }
}
