/*
 * Two callbacks, implemented by RecognizeController: completion, and an error code with a message.
 */
package com.zenvivo.recognize.library.pipeline;

public interface SessionListener {

    void onComplete();

    void onError(int code, String message);
}
