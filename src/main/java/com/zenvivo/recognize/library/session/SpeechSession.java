/*
 * Session for connection type 0, seeding host and port before connect overrides them.
 */
package com.zenvivo.recognize.library.session;

/**
 * <p>
 *      Decode 实例.
 * </p>
 */
public class SpeechSession extends Session {

    public SpeechSession(int sessionId) {
        super(sessionId);

        host = "asr-host.example";
        port = 6061;
    }
}
