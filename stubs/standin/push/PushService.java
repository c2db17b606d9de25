package standin.push;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import com.xiaomi.mipush.sdk.MiPushMessage;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stand-in for the vendors' push services on the phone (Xiaomi MiPush, Huawei HMS push), which
 * can't be had here. It makes an app's device token from the app and the device, and hands
 * results and messages to the receiver that the app declares in its manifest, as a broadcast to
 * the app's package. Tests push a message with {@link #pushMi} or {@link #pushHuawei}.
 */
public final class PushService {

    public static final String MI_RECEIVE_MESSAGE = "com.xiaomi.mipush.RECEIVE_MESSAGE";
    public static final String MI_MESSAGE_ARRIVED = "com.xiaomi.mipush.MESSAGE_ARRIVED";
    public static final String HW_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String HW_RECEIVE = "com.huawei.android.push.intent.RECEIVE";

    public static final String EXTRA_COMMAND = "command";
    public static final String EXTRA_MESSAGE = "message";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static final String EXTRA_TOKEN = "device_token";
    public static final String EXTRA_PAYLOAD = "msg_data";

    private PushService() {
    }

    /** The token a vendor gives this app on this device. */
    public static String token(Context context, String vendor) {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(
                    (vendor + "/" + context.getPackageName() + "/" + androidId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Broadcasts to the app's receivers declared for the action. */
    public static void send(Context context, String action, Bundle extras) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        intent.putExtras(extras);
        context.sendBroadcast(intent);
    }

    /** A MiPush notification message arriving on the device. */
    public static void pushMi(Context context, String content) {
        Bundle extras = new Bundle();
        extras.putSerializable(EXTRA_MESSAGE, new MiPushMessage(content));
        send(context, MI_MESSAGE_ARRIVED, extras);
    }

    /** A Huawei push message arriving on the device, with the app's token. */
    public static void pushHuawei(Context context, byte[] payload) {
        Bundle extras = new Bundle();
        extras.putByteArray(EXTRA_PAYLOAD, payload);
        extras.putString(EXTRA_TOKEN, token(context, "hw"));
        send(context, HW_RECEIVE, extras);
    }
}
