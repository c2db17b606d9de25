/*
 * Keeps at most one socket session per session type and routes its events. startRecognize reports
 * status 6 to the connection listeners and stops any live session of that type. For type 0 it then
 * connects a new SpeechTask, with this object as its packet and state listener. Packets from a
 * session go to the PacketDispatcher. State 3 tells that type's record listener that recording
 * started; states 5 and 6 stop and remove the session, then report a record stop.
 */
package com.zenvivo.fininfo.vioceCollection.audio;

import android.util.SparseArray;

import com.zenvivo.fininfo.vioceCollection.audio.packet.PacketDispatcher;
import com.zenvivo.fininfo.vioceCollection.audio.packet.PacketListener;
import com.zenvivo.fininfo.vioceCollection.audio.status.AudioStateListener;
import com.zenvivo.fininfo.vioceCollection.audio.status.ConnectionStatusListener;
import com.zenvivo.fininfo.vioceCollection.audio.status.RecordStateListener;

import java.util.ArrayList;
import java.util.List;

public class AudioTaskManager implements PacketListener, AudioStateListener {
    /**
     * Sessions keyed by session type; a new session of a type replaces the entry for the old one.
     */
    private SparseArray<AudioSocketSession> tasks = new SparseArray<>();
    private List<ConnectionStatusListener> statusListeners;
    private SparseArray<RecordStateListener> recordStateListeners = new SparseArray<>();

    private PacketDispatcher packetDispatcher;

    public synchronized void startRecognize(int sessionType) {
        notifyStatus(sessionType, 6);
        createTask(sessionType);
    }

    private void createTask(int type) {
        AudioSocketSession task = getTask(type);
        // Stopping first keeps a new session from running beside an old one of the same type.
        stopTask(task);

        switch (type) {
            case 0:
                task = new SpeechTask(type);
                break;
            // Other types register nothing, though any old session of that type was still stopped.
            default:
                task = null;
        }
        if (task != null) {
            tasks.put(type, task);
            // Listeners are attached before connect, so no state change or packet from the session
            // is missed.
            task.setDataListener(this);
            task.setStateListener(this);
            task.connect();
        }
    }

    public void sendData(byte[] header, byte[] body, int type) {
        AudioSocketSession task = getTask(type);
        if (task != null) {
            task.enqueuePacket(header, body);
        }
    }

    public AudioSocketSession getTask(int type) {
        return tasks.get(type);
    }

    public void stopTask(int type) {
        stopTask(getTask(type));
    }

    private void stopTask(AudioSocketSession task) {
        // A session in state 4 is neither stopped nor removed here.
        if (task != null && task.getState() != 4) {
            task.stop();
            removeTask(task);
        }
    }

    private void removeTask(AudioSocketSession task) {
        tasks.remove(task.getSessionType());
    }

    public void setPacketDispatcher(PacketDispatcher packetDispatcher) {
        this.packetDispatcher = packetDispatcher;
    }

    public void setRecordStateListener(int sessionType, RecordStateListener listener) {
        recordStateListeners.put(sessionType, listener);
    }

    public void addStatusListener(ConnectionStatusListener statusListener) {
        if (statusListeners == null) {
            statusListeners = new ArrayList<>();
        }
        // A listener added twice is notified once.
        if (!statusListeners.contains(statusListener)) {
            statusListeners.add(statusListener);
        }
    }

    @Override
    public void onPacket(byte[] headBuffer, byte[] contentBuffer, int offset, int length, int type) {
        if (packetDispatcher != null) {
            packetDispatcher.dispatch(headBuffer, contentBuffer, offset, length, type);
        }
    }

    @Override
    public void onAudioStateChange(AudioSocketSession task, int status) {
        handleStateChange(task, status);
    }


    private void notifyStatus(int type, int status) {
        if (statusListeners != null) {
            // Listeners are called while holding the list's lock.
            synchronized (statusListeners) {
                for (ConnectionStatusListener listener : statusListeners) {
                    listener.onStatusChange(type, status);
                }
            }
        }
    }

    private void handleStateChange(AudioSocketSession task, int state) {
        int type = task.getSessionType();
        switch (state) {
            case 3:
                if (recordStateListeners != null) {
                    RecordStateListener listener = recordStateListeners.get(type);
                    if (listener != null) {
                        listener.onRecordStart();
                    }
                }
                break;
            // Both states stop the session first and then notify; a session in state 4 stays
            // registered.
            case 5:
            case 6:
                stopTask(task);
                if (recordStateListeners != null) {
                    RecordStateListener listener = recordStateListeners.get(type);
                    if (listener != null) {
                        listener.onRecordStop();
                    }
                }
                break;
        }
    }

}
