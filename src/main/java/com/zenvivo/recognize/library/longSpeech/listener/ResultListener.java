/*
 * Callback contract for recognition outcomes: an error with code and description, a final result,
 * or partial text.
 */
package com.zenvivo.recognize.library.longSpeech.listener;

import com.zenvivo.recognize.library.longSpeech.model.RecognizeResult;

public interface ResultListener {

    void onError(int errorCode, String errorDesc);

    void onResult(RecognizeResult result);

    void onPartialText(String text);

}
