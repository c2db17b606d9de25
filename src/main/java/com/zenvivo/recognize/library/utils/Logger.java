package com.zenvivo.recognize.library.utils;

import android.util.Log;

/**
 * All output goes under one tag and is dropped unless setDebugEnabled turned it on; it is off by
 * default.
 */
public class Logger {

    /**
     * 是否开启日志输出
     */
    private static boolean debugEnabled = false;

    /**
     * 设置日志是否输出
     *
     * @param enabled 是否打开
     */
    public static void setDebugEnabled(boolean enabled) {
        // Static and process-wide, so it affects every later log call from this library.
        Logger.debugEnabled = enabled;
    }

    /**
     * Log.v
     *
     * @param msg Msg
     */
    public static void verbose(String msg) {
        if (debugEnabled) {
            Log.v("hx_recognize_library", msg);
        }
    }

    /**
     * Log.d
     *
     * @param msg Msg
     */
    public static void debug(String msg) {
        if (debugEnabled) {
            Log.d("hx_recognize_library", msg);
        }
    }

    /**
     * Log.i
     *
     * @param msg Msg
     */
    public static void info(String msg) {
        if (debugEnabled) {
            Log.i("hx_recognize_library", msg);
        }
    }

    /**
     * Log.e
     *
     * @param msg Msg
     */
    public static void error(String msg) {
        if (debugEnabled) {
            Log.e("hx_recognize_library", msg);
        }
    }
}
