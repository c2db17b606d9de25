package com.zenvivo.recognize.library.session.status;

import com.zenvivo.recognize.library.longSpeech.session.callback.SessionCallback;

/**
 * Told when the recognition session is up (the token can be sent) and when it failed.
 */
public interface SessionStatusCallback extends SessionCallback {
}
