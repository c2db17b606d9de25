/*
 * Starts the recognition library's parts once both credentials are present, and provides a shared
 * main-thread handler for messages sent from other threads.
 */
package com.zenvivo.recognize.library;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.zenvivo.recognize.library.auth.TokenHelper;
import com.zenvivo.recognize.library.network.NetworkStatusReceiver;
import com.zenvivo.recognize.library.result.ErrorInfo;
import com.zenvivo.recognize.library.session.CommunicationService;
import com.zenvivo.recognize.library.utils.Logger;
import com.zenvivo.recognize.library.wakeup.ModelManager;

public class SdkInitializer {

    /**
     * Runs on the main looper. What 0 carries the ErrorInfo of a server reply, which is only
     * logged.
     */
    public static Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                // A message with any other what value is dropped silently.
                Logger.info("AsrClient:" + ((ErrorInfo) msg.obj).getMessage());
            }
        }
    };

    /**
     * Missing credentials only log and abort: nothing is stored or started.
     */
    static void start(Context context, String appId, String appKey) {
        // TextUtils.isEmpty treats null and the empty string alike, so either one aborts before
        // any part starts.
        if (TextUtils.isEmpty(appId)) {
            Logger.debug("appId is null or empty");
            return;
        }
        if (TextUtils.isEmpty(appKey)) {
            Logger.debug("appKey is null or empty");
            return;
        }
        // The four steps run in this order on the caller's thread; the credentials reach
        // TokenHelper before the communication service is started.
        TokenHelper.init(context, appId, appKey);
        context.startService(new Intent(context, CommunicationService.class));
        NetworkStatusReceiver.getInstance().register(context);
        ModelManager.getInstance().init(context);
    }
}
