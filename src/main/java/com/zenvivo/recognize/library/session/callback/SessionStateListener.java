package com.zenvivo.recognize.library.session.callback;

import com.zenvivo.recognize.library.session.Session;

/**
 * Session reports its state changes (1 connecting ... 6 connect failed) to SessionManager.
 */
public interface SessionStateListener {

    void onSessionStateChanged(Session session, int state);
}
