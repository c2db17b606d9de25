/*
 * Static logging helpers that write to Android's Log at verbose, debug, info or warn level under
 * one fixed tag; each drops the message while the shared flag is false, and the one-letter methods
 * only forward to the long-named ones.
 */
package com.zenvivo.synthesize.library.speech;

import android.util.Log;

/**
 * Logs of the synthesis library under one tag. Output is off until setEnabled turns it on.
 */
public class Logger {

    /**
     * Static, so one call to setEnabled switches logging for every caller in the process.
     */
    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    public static void verbose(String msg) {
        if (enabled) {
            Log.v("hx_synthesize_library", msg);
        }
    }

    public static void debug(String msg) {
        if (enabled) {
            Log.d("hx_synthesize_library", msg);
        }
    }

    public static void info(String msg) {
        if (enabled) {
            Log.i("hx_synthesize_library", msg);
        }
    }

    public static void warn(String msg) {
        if (enabled) {
            Log.w("hx_synthesize_library", msg);
        }
    }

    public static void v(String msg) {
        verbose(msg);
    }

    public static void d(String msg) {
        debug(msg);
    }

    public static void i(String msg) {
        info(msg);
    }

    public static void w(String msg) {
        warn(msg);
    }
}
