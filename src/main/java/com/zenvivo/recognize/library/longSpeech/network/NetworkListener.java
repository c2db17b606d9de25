/*
 * Callback pair fired by NetworkStatusReceiver when connectivity is gained or lost.
 */
package com.zenvivo.recognize.library.longSpeech.network;

public interface NetworkListener {

    void onConnected();

    void onDisconnected();

}
