package com.xiaomi.mipush.sdk;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import java.util.Collections;

import standin.push.PushService;

/**
 * Stand-in for the MiPush SDK client: the results go to the app's PushMessageReceiver through
 * standin.push.PushService. The regId is made from the device's identity, which needs
 * READ_PHONE_STATE; without it the receiver is asked for the permission instead.
 */
public class MiPushClient {

    public static void registerPush(Context context, String appID, String appToken) {
        if (context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            Bundle extras = new Bundle();
            extras.putStringArray(PushService.EXTRA_PERMISSIONS, new String[]{Manifest.permission.READ_PHONE_STATE});
            PushService.send(context, PushService.MI_RECEIVE_MESSAGE, extras);
            return;
        }
        String regId = PushService.token(context, "mi:" + appID);
        Logger.log("register " + appID + " -> " + regId);
        sendCommand(context, "register", regId);
    }

    public static void subscribe(Context context, String topic, String category) {
        sendCommand(context, "subscribe-topic", topic);
    }

    public static void setUserAccount(Context context, String userAccount, String category) {
        sendCommand(context, "set-account", userAccount);
    }

    private static void sendCommand(Context context, String command, String argument) {
        Bundle extras = new Bundle();
        extras.putSerializable(PushService.EXTRA_COMMAND,
                new MiPushCommandMessage(command, Collections.singletonList(argument), 0));
        PushService.send(context, PushService.MI_RECEIVE_MESSAGE, extras);
    }
}
