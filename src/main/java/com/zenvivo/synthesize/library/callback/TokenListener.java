package com.zenvivo.synthesize.library.callback;

/**
 * Answer to the token request (packet 40).
 */
public interface TokenListener {

    void onTokenSuccess(int code);

    /**
     * @param code 2 while queued, -2101 when the check failed
     */
    void onTokenFailed(int code);
}
