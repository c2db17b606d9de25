/*
 * The concrete connection SessionManager creates for session index 0; it adds nothing to
 * SessionConnection.
 */
package com.zenvivo.synthesize.library.session;

public class TokenSession extends SessionConnection {

    public TokenSession(int whichSession) {
        super(whichSession);
    }
}
