/*
 * An Android service that hosts the AudioTaskManager and exposes it through a static instance.
 * onCreate publishes the instance, builds the manager, wires a new PacketDispatcher into it and
 * registers a ConnectionStatusNotifier for connection status. A start command carrying the
 * recognize flag starts recognition on session type 0. The remaining methods forward packets,
 * closes and listeners to the manager or the dispatcher.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import com.zenvivo.fininfo.utils.HxLog;
import com.zenvivo.fininfo.vioceCollection.audio.callback.ControlListener;
import com.zenvivo.fininfo.vioceCollection.audio.callback.ResultListener;
import com.zenvivo.fininfo.vioceCollection.audio.packet.PacketDispatcher;
import com.zenvivo.fininfo.vioceCollection.audio.status.ConnectionStatusNotifier;
import com.zenvivo.fininfo.vioceCollection.audio.status.RecordStateListener;

public class AudioUploadService extends Service {
    private AudioTaskManager audioTaskManager;
    private PacketDispatcher packetDispatcher;

    /**
     * Null until onCreate runs and again after onDestroy, so callers must check it.
     */
    private static AudioUploadService instance;

    public static AudioUploadService getInstance() {
        return instance;
    }

    @Override
    @Nullable
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;

        if (audioTaskManager == null) {
            audioTaskManager = new AudioTaskManager();
        }

        packetDispatcher = new PacketDispatcher();
        audioTaskManager.setPacketDispatcher(packetDispatcher);

        ConnectionStatusNotifier connectionListener = new ConnectionStatusNotifier(this);
        audioTaskManager.addStatusListener(connectionListener);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HxLog.debug("onStartCommand");
        // A sticky restart can deliver a null intent; nothing is started then.
        if (intent == null) {
            HxLog.debug("onStartCommand return");
            return Service.START_STICKY;
        }
        String action = intent.getStringExtra("connect_recognize_key");
        if ("connect_recognize_flag".equals(action)) {
            HxLog.debug("onStartCommand recognize");
            audioTaskManager.startRecognize(0);
        }

        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        instance = null;
    }

    public void sendPacket(byte[] header, byte[] body, int sessionType) {
        audioTaskManager.sendData(header, body, sessionType);
    }

    public void closeTask(int sessionType) {
        audioTaskManager.stopTask(sessionType);
    }

    public void setRecordStateListener(RecordStateListener listener) {
        // Always registers for session type 0, the only type the manager creates.
        audioTaskManager.setRecordStateListener(0, listener);
    }

    public void setControlListener(ControlListener controlListener) {
        // The dispatcher exists only after onCreate has run.
        packetDispatcher.setControlListener(controlListener);
    }

    public void setResultListener(ResultListener resultListener) {
        packetDispatcher.setResultListener(resultListener);
    }

}
