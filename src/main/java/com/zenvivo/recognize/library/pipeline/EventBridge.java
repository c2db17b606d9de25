/*
 * Registers itself as the TaskManager listener on construction and keeps a Handler bound to the
 * main looper.
 */
package com.zenvivo.recognize.library.pipeline;

import android.os.Handler;
import android.os.Looper;

import com.zenvivo.recognize.library.callback.RecognizeObserver;
import com.zenvivo.recognize.library.utils.TaskManager;

public class EventBridge implements RecognizeObserver {

    private Handler handler;

    public EventBridge() {
        TaskManager.getInstance().setListener(this);
        handler = new Handler(Looper.getMainLooper());
    }
}
