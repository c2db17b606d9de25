package com.zenvivo.synthesize.library;

/**
 * Callbacks of a synthesis run. onSpeechComplete marks the end of synthesis, and onError reports
 * failures with a code.
 */
public interface SynthesizeListener {

    /**
     * 启动合成
     */
    void onSpeechStart();

    /**
     * 暂停合成
     */
    void onSpeechPause();

    /**
     * 恢复合成
     */
    void onSpeechResume();

    /**
     * 停止合成
     */
    void onSpeechStop();

    /**
     * 发送合成命令。
     * @param text 待合成的文字
     */
    void onTextSent(String text);

    /**
     * 合成结束
     */
    void onSpeechComplete();

    /**
     * 错误
     * @param code 错误代码
     * @param msg 错误信息
     */
    void onError(int code, String msg);

}
