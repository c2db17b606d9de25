/*
 * Starts the speech SDK. It first checks that appId and appKey are non-empty, then stores the
 * identity, starts CommunicationService with a connect extra, and registers for network changes. A
 * main-thread Handler logs the text of any ResultMessage sent with what 0.
 */
package com.zenvivo.recognize.library.longSpeech;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenvivo.recognize.library.longSpeech.model.ResultMessage;
import com.zenvivo.recognize.library.longSpeech.network.NetworkListener;
import com.zenvivo.recognize.library.longSpeech.network.NetworkStatusReceiver;
import com.zenvivo.recognize.library.longSpeech.session.CommunicationService;
import com.zenvivo.recognize.library.longSpeech.user.UserIdentity;
import com.zenvivo.recognize.library.longSpeech.util.Logger;

public class SpeechClient {

    /**
     * Bound to the main looper, so handleMessage runs on the UI thread. When what is 0, msg.obj
     * must be a ResultMessage, or the cast throws ClassCastException.
     */
    public static Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    ResultMessage resultMessage = (ResultMessage)msg.obj;
                    Logger.logVerbose("AsrClient:" + resultMessage.getText());
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reached through LongSpeechSdk.init, which rejects a null context first. An empty appId or
     * appKey only logs, and only when logging is on, then returns with nothing stored or started.
     */
    static void init(Context context, String appId, String appKey) {
        if(TextUtils.isEmpty(appId)){
            Logger.logError("appId is null or empty");
            return;
        }
        if(TextUtils.isEmpty(appKey)){
            Logger.logError("appKey is null or empty");
            return;
        }
        UserIdentity.init(context, appId, appKey);
        context.startService(new Intent(context, CommunicationService.class)
                .putExtra("connect_recognize_key", "connect_recognize_flag"));
        watchNetwork(context);
    }

    /**
     * Each init call registers the shared receiver again with the given context.
     */
    private static void watchNetwork(Context context) {
        NetworkStatusReceiver networkStatusReceiver = NetworkStatusReceiver.getInstance();
        networkStatusReceiver.register(context);
        networkStatusReceiver.addListener(new NetworkListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }
        });
    }

}
