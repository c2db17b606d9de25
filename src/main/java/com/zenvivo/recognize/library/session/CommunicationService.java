/*
 * Android service that owns the socket session layer. onCreate wires a SessionManager to a
 * ResponseDispatcher for packets and to a StatusMessageProvider for status codes. A start intent
 * carrying the expected key opens recognition session 0. Other components reach the service
 * through the static instance to send data, stop sessions and register callbacks, which go
 * straight to the manager or the dispatcher.
 */
package com.zenvivo.recognize.library.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zenvivo.recognize.library.callback.RecognizeCallback;
import com.zenvivo.recognize.library.callback.StatusListener;
import com.zenvivo.recognize.library.pipeline.RecognizeController;
import com.zenvivo.recognize.library.session.callback.ResponseDispatcher;
import com.zenvivo.recognize.library.session.status.SessionStatusCallback;
import com.zenvivo.recognize.library.session.status.StatusMessageProvider;

public class CommunicationService extends Service {

    private static CommunicationService instance;
    private SessionManager sessionManager;
    private ResponseDispatcher responseHandler;


    public static CommunicationService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until the system has created the service, and every delegating
        // method needs the objects built below.
        instance = this;
        if (sessionManager == null) {
            sessionManager = new SessionManager();
        }
        responseHandler = new ResponseDispatcher();
        sessionManager.setResponseHandler(responseHandler);
        StatusMessageProvider connectionStatusNotifier = new StatusMessageProvider(this);
        sessionManager.addStatusListener(connectionStatusNotifier);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY lets the system recreate the service with a null intent, which starts no
        // session here.
        if (intent != null) {
            final String key = intent.getStringExtra("connect_recognize_key");
            // A session opens only when the key matches and recognition has not been canceled;
            // SessionManager then replaces any existing session 0 with a new one.
            if ("connect_recognize_flag".equals(key) && !RecognizeController.canceled) {
                    // 0: 语音识别连接
                    sessionManager.startSession(0);
            }
        }
        return Service.START_STICKY;
    }

    /**
     * 发送识别数据.
     *
     * @param headBuffer 包头
     * @param bodyBuffer 包体
     * @param sessionType 连接类型
     */
    public void sendData(byte[] headBuffer, byte[] bodyBuffer, int sessionType) {
        sessionManager.sendData(headBuffer, bodyBuffer, sessionType);
    }

    /**
     * 停止连接服务器上传数据.
     *
     */
    public void stopSession(int sessionType) {
        sessionManager.stopSession(sessionType);
    }

    public void registerSessionListener(SessionStatusCallback callback) {
        sessionManager.setSessionCallback(0, callback);
    }

    public void registerStatusListener(StatusListener listener) {
        responseHandler.setStatusListener(listener);
    }

    public void registerRecognizeCallback(RecognizeCallback listener) {
        responseHandler.setResultListener(listener);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }



}
