package com.zenvivo.synthesize.library.session.connection;

/**
 * 连接状态监听
 *
 */
public interface StatusListener {

    /**
     * 连接状态改变
     *
     * @param sessionId        会话id
     * @param connectionStatus 状态
     */
    void onStatusChanged(int sessionId, int connectionStatus);

}
