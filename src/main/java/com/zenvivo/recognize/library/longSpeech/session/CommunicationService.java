/*
 * Android service that owns one SessionManager and wires it up in onCreate, with a ResponseHandler
 * as the sink for received data and a ConnectionStatusNotifier as a status listener. A start
 * intent whose "connect_recognize_key" extra equals the recognize flag opens session type 0, but
 * only while SdkState.ready is false. The service returns START_STICKY and offers no binding.
 */
package com.zenvivo.recognize.library.longSpeech.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zenvivo.recognize.library.longSpeech.config.SdkState;
import com.zenvivo.recognize.library.longSpeech.session.callback.ConnectionStatusNotifier;
import com.zenvivo.recognize.library.longSpeech.session.data.ResponseHandler;
import com.zenvivo.recognize.library.longSpeech.util.Logger;

public class CommunicationService extends Service {
    private static CommunicationService instance = null;
    private SessionManager sessionManager;
    private ResponseHandler dataSink;

    @Override
    public void onCreate() {
        super.onCreate();

        // Static reference to the most recently created service instance.
        instance = this;

        if (sessionManager == null) {
            sessionManager = new SessionManager();
        }

        dataSink = new ResponseHandler();
        sessionManager.setDataSink(dataSink);

        ConnectionStatusNotifier notifier = new ConnectionStatusNotifier(this);
        sessionManager.addListener(notifier);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Logger.logDebug("onStartCommand");
        // A sticky restart after the process was killed delivers a null intent, so nothing is
        // reconnected on that path.
        if (intent == null) {
            Logger.logDebug("onStartCommand return");
        } else {
            String stringExtra = intent.getStringExtra("connect_recognize_key");
            if ("connect_recognize_flag".equals(stringExtra) && !SdkState.ready) {
                Logger.logDebug("onStartCommand recognize");
                sessionManager.startSession(0);
            }
        }
        return START_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means clients cannot bind and must use start intents.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
