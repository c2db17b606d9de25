package com.zenvivo.recognize.library.longSpeech.session.data;

public interface DataListener {

    /**
     * 当接收到返回的数据时，交由此方法处理.
     *
     * @param headBuffer 包头
     * @param bodyBuffer 包体
     * @param actualBodyIndex 实际的包体位置
     * @param bodyDataLength  包体实际长度
     * @param sessionId 连接实例标识符
     *
     */
    void onSessionData(byte[] headBuffer, byte[] bodyBuffer, int actualBodyIndex,int bodyDataLength, int sessionId);
}
