package com.zenvivo.recognize.library.callback;

/**
 * 由 TaskManager 持有的监听接口
 */
public interface RecognizeObserver {
}
