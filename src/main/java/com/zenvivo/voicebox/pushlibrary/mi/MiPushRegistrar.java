/*
 * Singleton that links a MiPush registration id to the app's own push server and shows parsed
 * messages through the inherited PushNotifier. register subscribes the device to the "alluser"
 * topic, binds the user account when one is given and saves the id in PushPreferences. For a
 * non-empty user id it then sends an asynchronous GET request whose response is only logged.
 * MiPushMessageReceiver calls parseMessage and showNotification when a notification arrives.
 */
package com.zenvivo.voicebox.pushlibrary.mi;

import android.content.Context;
import android.text.TextUtils;

import com.zenvivo.voicebox.pushlibrary.common.DeviceUtil;
import com.zenvivo.voicebox.pushlibrary.common.LogUtil;
import com.zenvivo.voicebox.pushlibrary.common.PushPreferences;
import com.zenvivo.voicebox.pushlibrary.config.PushManager;
import com.zenvivo.voicebox.pushlibrary.config.PushMessage;
import com.zenvivo.voicebox.pushlibrary.config.PushNotifier;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

/**
 * Description 用于小米注册和自有服务器相互关联的类
 * 拿到小米的regid之后，发送到自己的服务器
 */
public class MiPushRegistrar extends PushNotifier {

    private static MiPushRegistrar instance = new MiPushRegistrar();
    /**
     * Set when the class initializes, which needs PushManager to be ready; register reads the
     * context again on each call.
     */
    private Context mContext = PushManager.getInstance().getContext();

    public static MiPushRegistrar getInstance() {
        return instance;
    }

    private MiPushRegistrar() {
    }

    /**
     * Does nothing unless there is a context and regId is non-empty.
     */
    public void register(String regId, String userId) {
        mContext = PushManager.getInstance().getContext();
        if (mContext != null && !TextUtils.isEmpty(regId)) {
            LogUtil.logError("XiaoMi push start register to our server");
            //订阅所有用户的消息
            MiPushClient.subscribe(mContext, "alluser", null);
            if (userId != null) {
                // 订阅账号消息
                MiPushClient.setUserAccount(mContext, userId, null);
            }

            PushPreferences.getInstance().setMiRegId(regId);
            PushPreferences.getInstance().setMiUserId(regId);
            // The server request needs a user id, so an empty one stops here after the local
            // subscription and storage.
            if (TextUtils.isEmpty(userId)) {
                return;
            }
            // 拼装地址设置
            String baseUseUrl = "https://push.pushservice.example";
            String baseTestUrl = "https://testm.pushservice.example";
            String baseUrl;
            // When PushManager reports itself enabled, the production host is used; otherwise the
            // test host is.
            if (PushManager.getInstance().isEnabled()) {
                baseUrl = baseUseUrl;
            } else {
                baseUrl = baseTestUrl;
            }
            String url = baseUrl + "/register?";
            StringBuilder builder = new StringBuilder();
            // Values are appended as given, with no encoding: userId 42 and regId abc, for
            // example, give "/register?userid=42&devicetoken=abc&appid=..." after the chosen host.
            builder.append(url)
                    .append("userid=")
                    .append(userId)
                    .append("&")
                    .append("devicetoken=")
                    .append(regId)
                    .append("&")
                    .append("appid=")
                    .append("YOUR_APP_ID")
                    .append("&")
                    .append("version=")     //版本号
                    .append("2.2.0")
                    .append("&")
                    .append("dev=")         //设备类型
                    .append("0")
                    .append("&")
                    .append("uuid=")        //uuid
                    .append(DeviceUtil.getUuid())
                    .append("&")
                    .append("idfa=")        //idfa
                    .append("")
                    .append("&")
                    .append("flag=")
                    .append("7")
                    .append("&")
                    .append("device=")
                    .append("mi");
            String urlString = builder.toString();
            LogUtil.logError("mi url -> " + urlString);

            // A new client is built on every call, and enqueue runs the request on OkHttp's own
            // thread, so register returns before the server answers.
            final OkHttpClient client = new OkHttpClient.Builder().build();
            Request request = new Request.Builder()
                    .url(urlString)
                    .build();

            Call call = client.newCall(request);
            call.enqueue(new Callback() {

                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.logError("onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUtil.logError("onResponse");
                    // string() reads the whole body and closes it, so the body can be consumed
                    // only once.
                    LogUtil.logError("response -> " + response.body().string());
                }
            });
        }
    }


    /**
     * Empty content yields a blank PushMessage without any parsing; otherwise the inherited
     * two-argument parseMessage does the work with the current PushManager user id and may throw
     * on malformed JSON.
     */
    public PushMessage parseMessage(String message) throws JSONException {
        if (TextUtils.isEmpty(message)) {
            return new PushMessage();
        }
        return parseMessage(message, PushManager.getInstance().getUserId());
    }

    @Override
    public void showNotification(PushMessage pushMessage) {
        super.showNotification(pushMessage);
    }
}
