/*
 * Callback pair signalling that a session has started or has ended.
 */
package com.zenvivo.recognize.library.longSpeech.session.callback;

public interface SessionCallback {

    /**
     *  Session 已建立.
     *
     */
    void onSessionStart();

    /**
     * Session 挂了，销毁实例.
     */
    void onSessionEnd();
}
