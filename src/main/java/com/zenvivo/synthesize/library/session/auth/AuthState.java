/*
 * Keeps one process-wide flag recording whether the latest token reply granted authorization.
 */
package com.zenvivo.synthesize.library.session.auth;

/**
 * 授权状态
 *
 */
public class AuthState {

    /**
     * 是否获取到令牌
     */
    private static boolean authorized;

    public static void setAuthorized(boolean authorized) {
        AuthState.authorized = authorized;
    }

}
