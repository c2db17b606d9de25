package com.huawei.android.hms.agent.push.handler;

/** Stand-in for HMSAgent's token-request callback; the token itself goes to the app's PushReceiver. */
public interface GetTokenHandler {
    void onResult(int rtnCode);
}
