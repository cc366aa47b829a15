/*
 * Stand-in for the usage-event SDK: logs each event (module, label and params) under the tag
 * EventTransferProxy instead of sending it.
 */
package com.vivo.vcode.transbaseproxy;

import android.util.Log;

import java.util.Map;
import java.util.TreeMap;

public class EventTransferProxy {
    public static void singleEvent(String module, String label, long startTime, long duration,
            Map<String, String> params) {
        Log.i("EventTransferProxy", module + " " + label + " " + new TreeMap<>(params));
    }
}
