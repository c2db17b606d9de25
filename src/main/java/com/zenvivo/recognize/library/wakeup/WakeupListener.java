/*
 * Callbacks that deliver a wake-up result or an error code and message to the app.
 */
package com.zenvivo.recognize.library.wakeup;

import com.zenvivo.recognize.library.result.WakeupResult;

/**
 * 语音唤醒结果回调接口
 */
public interface WakeupListener {
    void onResult(WakeupResult result);


    void onWakeupError(int code, String message);
}
