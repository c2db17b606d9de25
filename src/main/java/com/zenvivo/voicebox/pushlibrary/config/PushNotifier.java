/*
 * Base for push handlers: turns a JSON push payload into a PushMessage and shows it. When an
 * OnNotifyListener is set, showNotification hands the message over instead of building a
 * notification. Otherwise it builds an auto-cancelling notification that opens the app's launch
 * activity, using the message id as both request code and notification id. The Context comes from
 * the PushManager singleton.
 */
package com.zenvivo.voicebox.pushlibrary.config;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;

import com.zenvivo.voicebox.pushlibrary.R;
import com.zenvivo.voicebox.pushlibrary.common.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PushNotifier {

    /**
     * Missing DESC, TITLE or ID keys fall back to fixed defaults. Invalid JSON throws
     * JSONException to the caller.
     */
    protected PushMessage parseMessage(String message, String id) throws JSONException {
        JSONObject object = new JSONObject(message);
        PushMessage pushMessage = new PushMessage();
        pushMessage.setDescription(object.optString("DESC", "小象新消息"));
        pushMessage.setTitle(object.optString("TITLE", "小象"));
        pushMessage.setId(object.optString("ID", "167"));
        return pushMessage;
    }

    private static final long[] VIBRATE_PATTERN = {1000, 1000};

    /**
     * 显示一条通知栏
     */
    public void showNotification(PushMessage message) {
        if (listener != null) {
            listener.onNotify(message);
            return;
        }
        // The id must parse as a long, or NumberFormatException is thrown before anything is
        // shown. The int cast keeps the low 32 bits, so 4294967463 becomes 167.
        LogUtil.logError(" notification -> " + (int) Long.parseLong(message.getId()));
        LogUtil.logError(" notification long -> " + Long.parseLong(message.getId()));

        Intent launchIntent = PushManager.getInstance().getContext().getPackageManager().getLaunchIntentForPackage(PushManager.getInstance().getContext().getPackageName());

        // With FLAG_UPDATE_CURRENT and the id as request code, a later message with the same id
        // updates this PendingIntent. Its notify call then replaces the earlier notification.
        PendingIntent pendingIntent = PendingIntent.getActivity(PushManager.getInstance().getContext(), (int) Long.parseLong(message.getId()), launchIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PushManager.getInstance().getContext())
                .setSmallIcon(R.drawable.ic_push_small_icon)
                .setContentTitle(message.getTitle())
                .setContentText(message.getDescription())
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);

        NotificationManager notificationManager = (NotificationManager) PushManager.getInstance().getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify((int) Long.parseLong(message.getId()), notificationBuilder.build());
    }

    /**
     * While non-null, it receives every message in place of the built-in notification.
     */
    public OnNotifyListener listener;

    public void setListener(OnNotifyListener listener) {
        this.listener = listener;
    }

    public interface OnNotifyListener {
        void onNotify(PushMessage message);
    }
}
