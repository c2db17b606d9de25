package com.zenvivo.fininfo.vioceCollection.audio;

/**
 * 监听音频上传状态
 */
public interface AudioUploadListener {

    /**
     * 返回最终识别文本
     * @param result String
     */
    void onFinalResult(String result);

    /**
     * 返回识别文本结果
     * @param result String
     */
    void onPartialResult(String result);

    /**
     * 出错
     * @param code       int
     * @param description String
     */
    void onError(int code ,String description);

}
