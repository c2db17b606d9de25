/*
 * Posts runnables to the main thread after a delay through one shared Handler.
 */
package com.zenvivo.fininfo.handler;

import android.os.Handler;
import android.os.Looper;

public class MainThreadHandler {

    private static Handler handler = new Handler(Looper.getMainLooper());

    public static void postDelayed(Runnable r, long delayMillis) {
        handler.postDelayed(r, delayMillis);
    }

}
