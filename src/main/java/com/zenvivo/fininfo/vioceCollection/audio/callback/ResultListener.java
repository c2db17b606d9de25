/*
 * Callback for partial text, final text and coded errors from recognition.
 */
package com.zenvivo.fininfo.vioceCollection.audio.callback;

public interface ResultListener {

    void onPartialResult(String resultText);

    void onFinalResult(String resultText);

    void onError(int errorId, String error);
}
