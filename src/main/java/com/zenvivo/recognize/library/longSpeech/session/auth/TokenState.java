/*
 * Process-wide flag recording whether the latest token response granted access.
 */
package com.zenvivo.recognize.library.longSpeech.session.auth;

public class TokenState {

    private static boolean isValid;

    public static void setValid(boolean isValid) {
        TokenState.isValid = isValid;
    }
}
