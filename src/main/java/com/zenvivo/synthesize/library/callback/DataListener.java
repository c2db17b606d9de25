package com.zenvivo.synthesize.library.callback;

/**
 * Audio packets (41) and errors of a synthesis run.
 */
public interface DataListener {

    void onAudioData(byte[] audio, int order);

    void onError(int code, String message);
}
