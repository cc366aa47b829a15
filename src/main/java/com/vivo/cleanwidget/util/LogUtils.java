/*
 * Forwards debug, info and error messages to VLog under the given tag, prefixing each message with
 * "cstest:".
 */
package com.vivo.cleanwidget.util;

import vivo.util.VLog;

public class LogUtils {

    public static void debug(String tag, String msg) {
        VLog.d(tag, "cstest:" + msg);
    }

    public static void info(String tag, String msg) {
        VLog.i(tag, "cstest:" + msg);
    }

    public static void error(String tag, String msg) {
        VLog.e(tag, "cstest:" + msg);
    }

}
