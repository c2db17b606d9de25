/*
 * Registers a Huawei push token with a backend over HTTP and turns incoming payloads into
 * notifications through the inherited PushNotifier behaviour. The receiver shares the single
 * eagerly created instance: onToken calls registerDevice, and payload messages pass through
 * parseMessage and then showNotification. Registration is fire-and-forget, so its response body
 * and any failure are only logged.
 */
package com.zenvivo.voicebox.pushlibrary.hw;

import android.text.TextUtils;

import com.zenvivo.voicebox.pushlibrary.common.DeviceUtil;
import com.zenvivo.voicebox.pushlibrary.common.LogUtil;
import com.zenvivo.voicebox.pushlibrary.config.PushManager;
import com.zenvivo.voicebox.pushlibrary.config.PushMessage;
import com.zenvivo.voicebox.pushlibrary.config.PushNotifier;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;

public class HuaweiPushManager extends PushNotifier {


    private static HuaweiPushManager instance = new HuaweiPushManager();

    public static HuaweiPushManager getInstance() {
        return instance;
    }

    private HuaweiPushManager() {

    }


    public  void registerDevice(String token, String userId) {
        try {
            // Without a user id no request is sent, and nothing here retries later.
            if (TextUtils.isEmpty(userId)) {
                LogUtil.logError("TextUtils.isEmpty(userId)");
                return;
            }
            LogUtil.logError("HuaweiPush register 2");
            String baseUrl = buildRegisterUrl(token, userId);

            LogUtil.logError("finalUrl -> "+baseUrl);

            // Each registration builds a new client, and enqueue runs the request on OkHttp's
            // worker threads, so the callbacks do not arrive on the main thread.
            OkHttpClient mOkHttpClient = new OkHttpClient.Builder().build();
            final Request request = new Request.Builder().url(baseUrl).build();
            Call call = mOkHttpClient.newCall(request);
            call.enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    LogUtil.logError("onFailure");
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    LogUtil.logError("onResponse");
                    // body().string() reads the whole body in one go, and the body cannot be read
                    // again afterwards.
                    LogUtil.logError("response -> " + response.body().string());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil.logError("HuaweiPush register e.printStackTrace();");

        }
    }


    private String buildRegisterUrl(String devicetoken, String userId) {
        // The host depends on PushManager.isEnabled(): true selects the push host and false the
        // test host.
        StringBuilder baseUrl = new StringBuilder(PushManager.getInstance().isEnabled() ? "https://push.service.example/register?" : "https://testm.service.example/register?");
        // Values are appended as given, with idfa left empty, fixed appid, version, dev and flag
        // values, and device=hw; uuid comes from DeviceUtil.getUuid, which computes and caches it
        // on first use.
        baseUrl.append("userid=").append(userId).append("&").append("devicetoken=").append(devicetoken).append("&").append("appid=").append("APP_ID_PLACEHOLDER").append("&").append("version=").append("2.2.0").append("&").append("dev=").append("0").append("&").append("uuid=").append(DeviceUtil.getUuid()).append("&").append("idfa=").append("").append("&").append("flag=").append("7").append("&").append("device=").append("hw");
        return baseUrl.toString();
    }


    public PushMessage parseMessage(String jsonMessage) throws JSONException {
        if (TextUtils.isEmpty(jsonMessage)) {
            // An empty or null payload gives a blank PushMessage without any parsing, so it never
            // throws JSONException.
            return new PushMessage();
        }
        // Other payloads go to the two-argument parseMessage with PushManager's current user id,
        // and any JSONException passes on to the caller.
        return parseMessage(jsonMessage, PushManager.getInstance().getUserId());
    }



    @Override
    public void showNotification(PushMessage pushMessage) {
        super.showNotification(pushMessage);

    }


}
