package com.zenvivo.fininfo.vioceCollection.audio;

/**
 * 监听音频上传状态
 */
public interface AudioUploadListener {

    /**
     * 连接到会话时回调onSessionId
     * @param sessionId String
     */
    void onSessionId(String sessionId);

    /**
     * 返回识别文本结果
     * @param result String
     */
    void onResult(String result);

    /**
     * 出错
     * @param code       int
     * @param description String
     */
    void onError(int code ,String description);

}
