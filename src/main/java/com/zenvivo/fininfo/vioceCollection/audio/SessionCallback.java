/*
 * Callback interface notified when a session stops or raises an event.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

/**
 * session（会话）回调函数
 */
public interface SessionCallback {

    /**
     * 会话结束回调
     */
    void onSessionStop();
    void onEvent(int event, String data);
}
