package com.zenvivo.recognize.library.session.status;

/**
 * Told of the connection status of each session type (6 connecting).
 */
public interface StatusListener extends com.zenvivo.recognize.library.longSpeech.session.callback.StatusListener {
}
