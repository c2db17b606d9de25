package com.zenvivo.recognize.library.longSpeech.session.callback;

import com.zenvivo.recognize.library.longSpeech.session.SocketSession;

/**
 * 调度状态监听.
 */
public interface SessionStateListener {

    /**
     * 状态变化时候，通知调度中心.
     *
     * @param session 修改状态的Socket连接
     * @param state 状态
     */
    void onSessionStateChanged(SocketSession session, int state);
}
