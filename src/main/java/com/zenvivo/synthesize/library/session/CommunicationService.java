/*
 * Android started service that owns the SessionManager and the PacketHandler for the library's
 * socket sessions. It publishes itself through a static instance field. The API class reaches it
 * through getInstance to set listeners, send data and close sessions, which all delegate to
 * SessionManager or PacketHandler. A start intent carrying the connect flag opens session 0. Every
 * setter and sender needs onCreate to have run first, since the fields they use are created there.
 */
package com.zenvivo.synthesize.library.session;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zenvivo.synthesize.library.callback.DataListener;
import com.zenvivo.synthesize.library.callback.TokenListener;
import com.zenvivo.synthesize.library.session.listener.ConnectListener;
import com.zenvivo.synthesize.library.session.connection.StatusPresenter;
import com.zenvivo.synthesize.library.session.packet.PacketHandler;

public class CommunicationService extends Service {

    private static CommunicationService instance;

    private PacketHandler dispatcher;
    private SessionManager sessionManager;

    public static CommunicationService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Published here; getInstance returns null until the first onCreate.
        instance = this;
        if (sessionManager == null) {
            sessionManager = new SessionManager();
        }
        dispatcher = new PacketHandler();
        // Every packet read by any connection reaches the PacketHandler through
        // SessionManager.onPacket.
        sessionManager.setDataReceiver(dispatcher);

        StatusPresenter statusPresenter = new StatusPresenter(this);
        // The presenter is told about each status change SessionManager reports.
        sessionManager.addStatusListener(statusPresenter);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String connectSessionValue = intent.getStringExtra("connect_synthesize_key");
            if ("connect_synthesize_flag".equals(connectSessionValue)) {
                // startSession closes any open session 0 before connecting a new one.
                sessionManager.startSession(0);
            }
        }
        // After the process is killed, the system may restart the service with a null intent. The
        // null check above then opens no session.
        return START_STICKY;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        // Not bindable; it is only used as a started service.
        return null;
    }

    public void sendData(byte[] header, byte[] body, int whichSession) {
        sessionManager.sendData(header, body, whichSession);
    }

    public void closeSession(int whichSession) {
        sessionManager.closeSession(whichSession);
    }

    public void setConnectListener(ConnectListener callback) {
        // Connect listeners are always stored for session 0, replacing the previous one.
        sessionManager.setCallback(0, callback);
    }

    public void setTokenListener(TokenListener tokenListener) {
        dispatcher.setTokenListener(tokenListener);
    }

    public void setDataListener(DataListener dataListener) {
        dispatcher.setDataListener(dataListener);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

}
