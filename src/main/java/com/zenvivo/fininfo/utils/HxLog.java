/*
 * Writes Android log messages under the fixed tag hx_test, or under a tag from the caller in
 * infoWithTag, and drops null messages.
 */
package com.zenvivo.fininfo.utils;

import android.util.Log;

public class HxLog {
    /**
     * Gates every method; nothing in this class changes it from true.
     */
    private static boolean enabled = true;

    public static void info(String msg) {
        if (msg != null && enabled) {
            Log.i("hx_test", msg);
        }
    }

    public static void debug(String msg) {
        if (msg != null && enabled) {
            Log.d("hx_test", msg);
        }
    }

    public static void error(String msg) {
        if (msg != null && enabled) {
            Log.e("hx_test", msg);
        }
    }

    public static void warn(String msg) {
        if (msg != null && enabled) {
            Log.w("hx_test", msg);
        }
    }

    public static void infoWithTag(String tag, String msg) {
        if (msg != null && enabled) {
            Log.i(tag, msg);
        }
    }
}
