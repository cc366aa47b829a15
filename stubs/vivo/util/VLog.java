/*
 * Stand-in for the phone maker's log class: hands each line on to android.util.Log.
 */
package vivo.util;

import android.util.Log;

public class VLog {
    public static int d(String tag, String msg) {
        return Log.d(tag, msg);
    }

    public static int i(String tag, String msg) {
        return Log.i(tag, msg);
    }

    public static int e(String tag, String msg) {
        return Log.e(tag, msg);
    }
}
