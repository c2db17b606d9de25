/*
 * Gates every log call on one static flag, off by default and set through LongSpeechSdk.setDebug;
 * all messages go out under the tag hx_recognize_library.
 */
package com.zenvivo.recognize.library.longSpeech.util;

import android.util.Log;

public class Logger {

    private static boolean enabled = false;

    public static void setEnabled(boolean enabled) {
        Logger.enabled = enabled;
    }

    /**
     * The verbose, debug, info and error methods differ only in the android.util.Log level used.
     */
    public static void logVerbose(String msg) {
        if (enabled) {
            Log.v("hx_recognize_library", msg);
        }
    }

    public static void logDebug(String msg) {
        if (enabled) {
            Log.d("hx_recognize_library", msg);
        }
    }

    public static void logInfo(String msg) {
        if (enabled) {
            Log.i("hx_recognize_library", msg);
        }
    }

    public static void logError(String msg) {
        if (enabled) {
            Log.e("hx_recognize_library", msg);
        }
    }

}
