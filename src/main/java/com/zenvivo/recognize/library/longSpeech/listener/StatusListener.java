/*
 * Callback contract reporting a status code and progress as current position against duration.
 */
package com.zenvivo.recognize.library.longSpeech.listener;

public interface StatusListener {

    void onStatus(int status);

    void onProgress(int currentPosition, int duration);

}
