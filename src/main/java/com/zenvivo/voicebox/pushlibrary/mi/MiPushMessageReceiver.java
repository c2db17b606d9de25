/*
 * Receives callbacks from the MiPush SDK and copies message content, topic, alias, user account,
 * registration id and accept-time window into fields of this receiver instance. A successful
 * register result, whether from onCommandResult or onReceiveRegisterResult, passes the
 * registration id and the PushManager user id to MiPushRegistrar, which subscribes and reports it
 * to the server. A notification that arrives is parsed and shown through MiPushRegistrar. A
 * permission request from the SDK opens PermissionActivity, which registers again once the
 * permissions are settled.
 */
package com.zenvivo.voicebox.pushlibrary.mi;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.zenvivo.voicebox.pushlibrary.common.LogUtil;
import com.zenvivo.voicebox.pushlibrary.config.PushManager;
import com.zenvivo.voicebox.pushlibrary.view.PermissionActivity;
import com.xiaomi.mipush.sdk.MiPushCommandMessage;
import com.xiaomi.mipush.sdk.MiPushMessage;
import com.xiaomi.mipush.sdk.PushMessageReceiver;

import java.util.List;
import java.util.Objects;

import org.json.JSONException;

public class MiPushMessageReceiver extends PushMessageReceiver {
    /**
     * Registration id from the most recent successful register result.
     */
    private String mRegId;
    private long mResultCode = -1;
    private String mReason;
    private String mCommand;
    private String mMessage;
    private String mTopic;
    private String mAlias;
    private String mUserAccount;
    private String mStartTime;
    private String mEndTime;

    @Override
    public void onReceivePassThroughMessage(Context context, MiPushMessage message) {
        LogUtil.logError("onReceivePassThroughMessage");
        mMessage = message.getContent();
        // The else-if chain records only the first non-empty value among topic, alias and user
        // account, so a message with a topic leaves mAlias and mUserAccount unchanged.
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageClicked(Context context, MiPushMessage message) {
        LogUtil.logError("onNotificationMessageClicked");
        // A click only updates the fields; nothing is displayed or opened here.
        mMessage = message.getContent();
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
    }

    @Override
    public void onNotificationMessageArrived(Context context, MiPushMessage message) {
        LogUtil.logError("onNotificationMessageArrived");
        // Of the three message callbacks, only this one displays anything.
        mMessage = message.getContent();
        LogUtil.logError("message -> " + message);
        if (!TextUtils.isEmpty(message.getTopic())) {
            mTopic = message.getTopic();
        } else if (!TextUtils.isEmpty(message.getAlias())) {
            mAlias = message.getAlias();
        } else if (!TextUtils.isEmpty(message.getUserAccount())) {
            mUserAccount = message.getUserAccount();
        }
        try {
            // parseMessage returns a blank PushMessage for empty content; malformed JSON throws,
            // the stack trace is printed, and nothing is shown.
            MiPushRegistrar.getInstance().showNotification(MiPushRegistrar.getInstance().parseMessage(mMessage));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCommandResult(Context context, MiPushCommandMessage message) {
        LogUtil.logError("onCommandResult");
        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        // Arguments are optional, so each one is null when the list is null or too short; a
        // one-element list, for example, gives cmdArg2 null.
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        if ("register".equals(command)) {
            // Result code 0 means success; any other code leaves every field unchanged.
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                // The user id may be null, and register then skips both the account binding and
                // the server request.
                MiPushRegistrar.getInstance().register(mRegId, PushManager.getInstance().getUserId());
            }
        } else if ("set-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("unset-alias".equals(command)) {
            if (message.getResultCode() == 0) {
                mAlias = cmdArg1;
            }
        } else if ("subscribe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("unsubscibe-topic".equals(command)) {
            if (message.getResultCode() == 0) {
                mTopic = cmdArg1;
            }
        } else if ("accept-time".equals(command)) {
            // accept-time carries two arguments, the start and the end of the accepted window.
            if (message.getResultCode() == 0) {
                mStartTime = cmdArg1;
                mEndTime = cmdArg2;
            }
        }
    }

    @Override
    public void onReceiveRegisterResult(Context context, MiPushCommandMessage message) {
        LogUtil.logError("onReceiveRegisterResult");

        String command = message.getCommand();
        List<String> arguments = message.getCommandArguments();
        String cmdArg1 = ((arguments != null && arguments.size() > 0) ? arguments.get(0) : null);
        String cmdArg2 = ((arguments != null && arguments.size() > 1) ? arguments.get(1) : null);
        // Repeats the register branch of onCommandResult and also logs the stored id.
        if ("register".equals(command)) {
            if (message.getResultCode() == 0) {
                mRegId = cmdArg1;
                MiPushRegistrar.getInstance().register(mRegId, PushManager.getInstance().getUserId());
                LogUtil.logError("mRegId -> " + mRegId);
            }
        }
    }

    /**
     * 推送所需权限未授予时，打开 PermissionActivity 向用户申请
     */
    @Override
    public void onRequirePermissions(Context context, String[] permissions) {
        LogUtil.logError("onRequirePermissions");
        super.onRequirePermissions(context, permissions);
        Log.e("hx_push", "onRequirePermissions is called. need permission" + arrayToString(permissions));
        // Runtime permission requests exist only from API 23, and only apps targeting 23 or higher
        // must make them, so other cases end after the log line.
        if (Build.VERSION.SDK_INT >= 23 && context.getApplicationInfo().targetSdkVersion >= 23) {
            Intent intent = new Intent();
            intent.putExtra("permissions", permissions);
            intent.setComponent(new ComponentName(context.getPackageName(), Objects.requireNonNull(PermissionActivity.class.getCanonicalName())));
            // NEW_TASK is required when starting an activity from a context that is not an
            // activity, and EXCLUDE_FROM_RECENTS keeps the helper screen out of the recent-apps
            // list.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        }
    }

    /**
     * Joins the entries with a leading space and a space after each one: {"a","b"} gives " a b ",
     * and an empty array gives " ".
     */
    public String arrayToString(String[] permissions) {
        String result = " ";
        for (String permission : permissions) {
            result += permission + " ";
        }
        return result;
    }

    @Override
    public void onReceiveMessage(Context context, MiPushMessage message) {
        // Adds only a log line after the superclass handling.
        super.onReceiveMessage(context, message);
        LogUtil.logError("onReceiveMessage");
    }
}
