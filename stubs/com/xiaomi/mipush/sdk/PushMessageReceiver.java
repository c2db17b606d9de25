package com.xiaomi.mipush.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import standin.push.PushService;

/** Stand-in for the MiPush SDK's receiver base: hands what standin.push.PushService sends to the callbacks. */
public abstract class PushMessageReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String[] permissions = intent.getStringArrayExtra(PushService.EXTRA_PERMISSIONS);
        MiPushCommandMessage command = (MiPushCommandMessage) intent.getSerializableExtra(PushService.EXTRA_COMMAND);
        MiPushMessage message = (MiPushMessage) intent.getSerializableExtra(PushService.EXTRA_MESSAGE);
        if (permissions != null) {
            onRequirePermissions(context, permissions);
        }
        if (command != null) {
            if ("register".equals(command.getCommand())) {
                onReceiveRegisterResult(context, command);
            }
            onCommandResult(context, command);
        }
        if (message != null) {
            onReceiveMessage(context, message);
            if (PushService.MI_MESSAGE_ARRIVED.equals(intent.getAction())) {
                onNotificationMessageArrived(context, message);
            } else {
                onReceivePassThroughMessage(context, message);
            }
        }
    }

    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
    }

    /**
     * This stub never calls this method. MiPush calls it when the user taps a notification it
     * showed.
     */
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
    }

    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
    }

    public void onCommandResult(Context context, MiPushCommandMessage message) {
    }

    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
    }

    public void onRequirePermissions(Context context, String[] permissions) {
    }

    public void onReceiveMessage(Context context, MiPushMessage message) {
    }
}
