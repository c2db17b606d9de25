package com.zenvivo.synthesize.library.session.listener;

/**
 * Outcome of opening a session's socket.
 */
public interface ConnectListener {

    void onConnectSuccess();

    /**
     * The connection failed or timed out.
     */
    void onConnectFail();
}
