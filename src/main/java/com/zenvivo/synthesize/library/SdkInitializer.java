/*
 * Starts the synthesis SDK and holds a main-thread handler that logs SynthesisResult messages.
 * start checks that appId and appKey are non-empty before doing anything. It then initializes the
 * shared ContextManager, stores the credentials in RequestBuilder, prepares the AudioPacketManager
 * directory, starts CommunicationService and registers for network changes.
 */
package com.zenvivo.synthesize.library;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenvivo.synthesize.library.model.SynthesisResult;
import com.zenvivo.synthesize.library.network.NetworkListener;
import com.zenvivo.synthesize.library.network.NetworkStatusReceiver;
import com.zenvivo.synthesize.library.request.RequestBuilder;
import com.zenvivo.synthesize.library.session.CommunicationService;
import com.zenvivo.synthesize.library.speech.AudioPacketManager;
import com.zenvivo.synthesize.library.speech.ContextManager;
import com.zenvivo.synthesize.library.speech.Logger;

public class SdkInitializer {

    /**
     * Created when the class loads and bound to the main looper, so handleMessage runs on the UI
     * thread. A what of 0 requires obj to be a SynthesisResult, or the cast throws.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    Logger.info("TtsClient:" + ((SynthesisResult) msg.obj).getMessage());
                    break;
                default:
                    break;

            }
        }
    };

    /**
     * 校验 appId 与 appKey 后启动SDK。
     */
    static void start(Context context, String appId, String appKey) {

        // A missing credential returns before any state is set, leaving the SDK uninitialized with
        // only a debug log.
        if (TextUtils.isEmpty(appId)) {
            Logger.debug("appId is null or empty");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Logger.debug("appKey is null or empty");
            return;
        }

        // Stores the application context rather than the caller's context, so an Activity passed
        // in is not held.
        ContextManager.getInstance().init(context.getApplicationContext());

        // buildTokenRequest and buildVoiceModelBody read these values; until this line runs, they
        // are null.
        RequestBuilder.setCredentials(appId, appKey);

        AudioPacketManager.getInstance().initDirectory(context);

        // 启动服务
        Intent intent = new Intent(context, CommunicationService.class);
        context.startService(intent);

        registerNetworkReceiver(context);
    }

    /**
     * Registers the shared receiver and adds a listener whose connect and disconnect callbacks do
     * nothing.
     */
    private static void registerNetworkReceiver(Context context) {
        NetworkStatusReceiver receiver = NetworkStatusReceiver.getInstance();
        receiver.register(context);
        receiver.addListener(new NetworkListener() {
            @Override
            public void onConnected() {

            }

            @Override
            public void onDisconnected() {

            }
        });
    }
}
