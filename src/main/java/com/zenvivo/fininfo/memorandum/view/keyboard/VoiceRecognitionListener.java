package com.zenvivo.fininfo.memorandum.view.keyboard;

import com.zenvivo.recognize.library.result.RecognizeResult;

/**
 * onEndOfSpeech receives the recognizer's end state unchanged, for example 21 to 24. Cancelled or
 * blank results never reach onCurrentResult or onResult.
 */
public interface VoiceRecognitionListener{

    /**
     * Recording has ended
     * @param endStatus status code of the end of recording
     */
    void onEndOfSpeech(int endStatus);

    /**
     * Intermediate recognition result, delivered in real time; it may change as recognition goes on
     * @param result 识别结果
     */
    void onCurrentResult(String result);

    /**
     * Final recognition result
     * @param recognizeResult 识别结果
     */
    void onResult(RecognizeResult recognizeResult);
}
