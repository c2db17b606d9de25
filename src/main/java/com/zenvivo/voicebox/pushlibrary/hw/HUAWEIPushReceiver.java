/*
 * Receives callbacks from the Huawei push SDK, passing each one to the superclass and logging it.
 * Only two callbacks do more: the onPushMsg overload that takes a token decodes the message bytes,
 * parses them and shows a notification, and the two-argument onToken stores the token and
 * registers the device under the current user id.
 */
package com.zenvivo.voicebox.pushlibrary.hw;

import android.content.Context;
import android.os.Bundle;

import com.huawei.hms.support.api.push.PushReceiver;
import com.zenvivo.voicebox.pushlibrary.common.LogUtil;
import com.zenvivo.voicebox.pushlibrary.common.PushPreferences;
import com.zenvivo.voicebox.pushlibrary.config.PushManager;

import org.json.JSONException;

public class HUAWEIPushReceiver extends PushReceiver {
    @Override
    public void onEvent(Context context, Event event, Bundle extras) {
        super.onEvent(context, event, extras);
        LogUtil.logError("HUAWEIPushReceiver onEvent");
    }

    @Override
    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        LogUtil.logError("HUAWEIPushReceiver onPushMsg return");
        return super.onPushMsg(context, msg, bundle);
    }

    @Override
    public void onPushMsg(Context context, byte[] msg, String token) {
        super.onPushMsg(context, msg, token);
        LogUtil.logError("HUAWEIPushReceiver onPushMsg no return");
        LogUtil.logError("s -> " + token);
        // new String(msg) decodes with the platform default charset, and the same decoding is
        // repeated for parsing.
        LogUtil.logError("bytes -> " + new String(msg));
        try {
            // When the payload fails to parse as JSON, the stack trace is printed and no
            // notification is shown.
            HuaweiPushManager.getInstance().showNotification(HuaweiPushManager.getInstance().parseMessage(new String(msg)));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    @Override
    public void onPushState(Context context, boolean b) {
        super.onPushState(context, b);
        LogUtil.logError("HUAWEIPushReceiver onPushState");
    }

    @Override
    public void onToken(Context context, String s) {
        super.onToken(context, s);
        LogUtil.logError("HUAWEIPushReceiver onToken 2 -> "+s);
        // The token is saved before registration, and registerDevice sends nothing if PushManager
        // has no user id yet.
        PushPreferences.getInstance().setHwPushToken(s);
        HuaweiPushManager.getInstance().registerDevice(s, PushManager.getInstance().getUserId());
    }

    @Override
    public void onToken(Context context, String s, Bundle bundle) {
        super.onToken(context, s, bundle);
        LogUtil.logError("HUAWEIPushReceiver onToken 3 -> "+s);
    }
}
