/*
 * Concrete SocketSession with no added behavior, created by SessionManager for session type 0.
 */
package com.zenvivo.recognize.library.longSpeech.session;

public class RecognizeSession extends SocketSession {
    public RecognizeSession(int sessionType) {
        super(sessionType);
    }
}
