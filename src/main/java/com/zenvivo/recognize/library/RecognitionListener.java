package com.zenvivo.recognize.library;

import com.zenvivo.recognize.library.result.RecognizeResult;

/**
 * Recognition callbacks, all on the main thread.
 */
public interface RecognitionListener {

    /**
     * Recording ended, with its cause: 21 no speech began, 22 speech ended, 23 recording timeout,
     * 24 stopped by the caller.
     */
    void onEndOfSpeech(int state);

    /**
     * Recording for recognition starts after a wake-up.
     */
    void onStartOfSpeech();

    void onPartialResult(String result);

    void onResult(RecognizeResult result);

    void onError(int code, String message);
}
