package com.zenvivo.recognize.library.longSpeech.session.callback;

public interface StatusListener {

    /**
     * 实时返回Socket状态信息.
     *
     * @param sessionId 连接ID
     * @param status 状态码
     */
    void onStatusChanged(int sessionId, int status);
}
