/*
 * Callbacks for a successful wake-up result or a failed wake-up attempt.
 */
package com.zenvivo.recognize.library.wakeup;

import com.zenvivo.recognize.library.result.WakeupResult;

/**
 * 唤醒处理结果回调
 */
public interface ResultListener {
    void onWakeupResult(WakeupResult result);

    void onWakeupFailed();
}
