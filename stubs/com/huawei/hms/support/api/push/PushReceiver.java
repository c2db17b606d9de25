package com.huawei.hms.support.api.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import standin.push.PushService;

/**
 * Stand-in for the HMS push receiver base: hands the token and the messages that
 * standin.push.PushService sends to the callbacks.
 */
public abstract class PushReceiver extends BroadcastReceiver {

    /** Notification events; the stand-in sends none. */
    public enum Event {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        if (PushService.HW_REGISTRATION.equals(intent.getAction())) {
            onToken(context, extras.getString(PushService.EXTRA_TOKEN), extras);
        } else if (PushService.HW_RECEIVE.equals(intent.getAction())) {
            onPushMsg(context, extras.getByteArray(PushService.EXTRA_PAYLOAD), extras);
        }
    }

    /**
     * This stub never calls onEvent or onPushState. The HMS push SDK uses them for notification
     * events and for the push state.
     */
    public void onEvent(Context context, Event event, Bundle extras) {
    }

    public boolean onPushMsg(Context context, byte[] msg, Bundle bundle) {
        onPushMsg(context, msg, bundle.getString(PushService.EXTRA_TOKEN));
        return true;
    }

    public void onPushMsg(Context context, byte[] msg, String token) {
    }

    public void onPushState(Context context, boolean pushState) {
    }

    public void onToken(Context context, String token) {
    }

    public void onToken(Context context, String token, Bundle extras) {
        onToken(context, token);
    }
}
