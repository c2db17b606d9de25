package com.zenvivo.recognize.library.session.state;

/**
 * Whether a recognition session is under way and whether the server granted its token.
 */
public class SessionState {

    private static volatile boolean active;
    private static volatile boolean authorized;

    public static void setActive(boolean active) {
        SessionState.active = active;
    }

    public static void setAuthorized(boolean authorized) {
        SessionState.authorized = authorized;
    }
}
