package com.zenvivo.recognize.library.callback;

/**
 * recognizer状态监听接口
 */
public interface StatusListener {

    /**
     * 状态变化时触发
     *
     * @param status recognize状态
     */
    void onStatus(int status);

    /**
     * finish时触发
     *
     * @param status recognize状态
     */
    void onFinish(int status);
}
