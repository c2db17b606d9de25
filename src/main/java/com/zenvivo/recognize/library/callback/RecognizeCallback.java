package com.zenvivo.recognize.library.callback;

import com.zenvivo.recognize.library.result.RecognizeResult;

/**
 * 识别回调
 */
public interface RecognizeCallback {

    /**
     * 识别结果回调
     *
     * @param recognizeResult 识别结果
     */
    void onRecognized(RecognizeResult recognizeResult);

    /**
     * 错误回调
     *
     * @param errorCode 错误码
     * @param error     错误原因
     */
    void onError(int errorCode, String error);

    /**
     * 过程结果回调
     *
     * @param result 结果字符串
     */
    void onPartialResult(String result);
}
