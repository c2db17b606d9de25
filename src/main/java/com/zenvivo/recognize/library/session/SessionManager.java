/*
 * Keeps at most one Session per type in a SparseArray and acts as each session's packet and state
 * listener. Packets go to the ResponseDispatcher, state 3 triggers that type's onSessionStart, and
 * states 5 and 6 close the session and trigger onSessionEnd. startSession first tells status
 * listeners code 6, then replaces any session of that type with a new connecting one.
 */
package com.zenvivo.recognize.library.session;

import android.util.SparseArray;

import com.zenvivo.recognize.library.session.callback.PacketListener;
import com.zenvivo.recognize.library.session.callback.ResponseDispatcher;
import com.zenvivo.recognize.library.longSpeech.session.callback.SessionCallback;
import com.zenvivo.recognize.library.session.callback.SessionStateListener;
import com.zenvivo.recognize.library.session.status.StatusListener;

import java.util.ArrayList;
import java.util.List;

public class SessionManager implements PacketListener, SessionStateListener {

    private ResponseDispatcher responseHandler;
    private List<StatusListener> statusListeners;
    private SparseArray<Session> sessions = new SparseArray<>();
    private SparseArray<SessionCallback> sessionCallbacks = new SparseArray<>();


    public SessionManager() {
    }

    public synchronized void startSession(int sessionType) {
        // 6: 正在连接服务器
        notifyStatus(sessionType, 6);
        createSession(sessionType);
    }

    /**
     * Only type 0 builds a session, so other types just close any old session. Listeners are set
     * before connect so the state 3 and timeout callbacks reach this manager.
     */
    private void createSession(int sessionType) {
        Session session = null;
        Session oldSession = getSession(sessionType);
        closeSession(oldSession);
        if (sessionType == 0) {
            session = new SpeechSession(sessionType);
        }
        if (session == null) {
            return;
        }
        sessions.put(sessionType, session);
        session.setDataListener(this);
        session.setStateListener(this);
        session.connect();
    }

    public void sendData(byte[] headBuffer, byte[] bodyBuffer, int sessionType) {
        Session session = getSession(sessionType);
        if (session == null) {
            return;
        }
        session.sendPacket(headBuffer, bodyBuffer);
    }

    public Session getSession(int sessionType) {
        return sessions.get(sessionType);
    }

    public void stopSession(int sessionType) {
        Session session = getSession(sessionType);
        closeSession(session);
    }

    /**
     * A session still in state 4 is neither closed nor removed; in any other state it is closed
     * and taken out of the map.
     */
    private void closeSession(Session session) {
        if (session == null) {
            return;
        }
        // 4: 未连接
        if (session.getState() != 4) {
            session.close();
            removeSession(session);
        }
    }

    private void removeSession(Session session) {
        // SparseArray matches values by identity, so the entry found holds this exact session
        // object.
        int index = sessions.indexOfValue(session);
        sessions.removeAt(index);
    }

    public void setResponseHandler(ResponseDispatcher responseHandler) {
        this.responseHandler = responseHandler;
    }

    public void addStatusListener(StatusListener listener) {
        // Created lazily, so notifyStatus does nothing before the first listener is added;
        // duplicates are ignored.
        if (statusListeners == null) {
            statusListeners = new ArrayList<>();
        }
        if (!statusListeners.contains(listener)) {
            statusListeners.add(listener);
        }
    }

    public void setSessionCallback(int sessionType, SessionCallback callback) {
        sessionCallbacks.put(sessionType, callback);
    }

    @Override
    public void onPacketReceived(byte[] headBuffer, byte[] bodyBuffer, int actualBodyIndex,
                                 int bodyDataLength, int sessionType) {
        // Packets are dropped while no dispatcher is set.
        if (responseHandler != null) {
            responseHandler.onPacketReceived(headBuffer, bodyBuffer, actualBodyIndex, bodyDataLength,
                    sessionType);
        }
    }


    @Override
    public void onSessionStateChanged(Session session, int state) {
        handleSessionState(session, state);
    }

    private void notifyStatus(int sessionType, int status) {
        if (statusListeners == null) {
            return;
        }
        synchronized (statusListeners) {
            for (StatusListener listener : statusListeners) {
                listener.onStatusChanged(sessionType, status);
            }
        }
    }

    /**
     * Runs on whichever thread reported the state: the send thread for 3, the timer thread for 5,
     * and the connect or send thread for 6.
     */
    private void handleSessionState(Session session, int state) {
        int sessionType = session.getSessionId();
        switch (state) {
            // 3: 发送线程已启动
            case 3:
                if (sessionCallbacks != null) {
                    SessionCallback callback = sessionCallbacks.get(sessionType);
                    if (callback != null) {
                        callback.onSessionStart();
                    }
                }
                break;
            // 5: 连接超时, 6: 连接失败
            case 5:
            case 6:
                // Closing here also clears the session's listeners, so no further states are
                // reported for it.
                closeSession(session);
                if (sessionCallbacks != null) {
                    SessionCallback callback = sessionCallbacks.get(sessionType);
                    if (callback != null) {
                        callback.onSessionEnd();
                    }
                }
                break;
            default:
                break;
        }
    }
}
