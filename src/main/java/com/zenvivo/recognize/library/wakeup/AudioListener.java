/*
 * Callbacks that report a recording's start, each audio chunk with its flag and file, its stop,
 * and errors.
 */
package com.zenvivo.recognize.library.wakeup;

import java.io.File;

/**
 * 录音回调接口
 */
public interface AudioListener {
    void onStart();          // 录音开始

    void onAudioData(byte[] data, int len, int flag, File file);  // 录音数据

    void onStop();           // 录音结束

    void onError(int code, String message); // 录音错误
}
